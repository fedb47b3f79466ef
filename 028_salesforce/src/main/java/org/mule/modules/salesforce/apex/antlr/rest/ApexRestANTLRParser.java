/*
 * Parses Apex class source with ANTLR, using a listener that builds an ApexClass, and stores each
 * parsed class under its name in apexClassesMapNeeded. After each parse, the custom type names
 * reported by the listener's helper are reduced to top-level class names. Those not yet in the map
 * are fetched through the connector and parsed in turn, so the map gathers the class together with
 * the classes it references.
 */
package org.mule.modules.salesforce.apex.antlr.rest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Lexer;
import org.mule.modules.salesforce.SalesforceConnector;
import org.mule.modules.salesforce.SalesforceUtils;
import org.mule.modules.salesforce.apex.antlr.JavaLexer;
import org.mule.modules.salesforce.apex.antlr.JavaParser;
import org.mule.modules.salesforce.apex.rest.representation.ApexClass;
import org.mule.modules.salesforce.exception.SalesforceException;

public class ApexRestANTLRParser 
{
	private Map<String, String> sObjects;
	// map to store all the parsed classes..
	private Map<String, ApexClass> apexClassesMapNeeded; 
	// connector used to fetch further classes (in case we need to parse classes for nested types..)
	private SalesforceConnector connector; 
	
	
	public ApexRestANTLRParser(Map<String, String> sObjects, SalesforceConnector connector) {
		this.sObjects = sObjects;
		this.apexClassesMapNeeded = new HashMap<String, ApexClass>();
		this.connector = connector;
	}
	
	public Map<String, String> getsObjects() {
		return this.sObjects;
	}

	public void setsObjects(Map<String, String> sObjects) {
		this.sObjects = sObjects;
	}
	
	/**
	 * Each call builds a new lexer, parser and listener, so the custom types reported are those of
	 * this class body only. Any type not found in the two maps, including a nested class declared
	 * in this body, is resolved by its top-level class name.
	 */
	public ApexClass parse(String apexClassBody) throws SalesforceException  
	{
		Lexer lexer = new JavaLexer(new ANTLRInputStream(apexClassBody));
		CommonTokenStream tokens = new CommonTokenStream(lexer);
		JavaParser parser = new JavaParser(tokens);
		ApexRestBaseListener listener = new ApexRestBaseListener(this.sObjects,SalesforceUtils.apexPrimitives);
		parser.addParseListener(listener);
		parser.compilationUnit();
		ApexClass parsedApexClass = listener.getApexClass();
		// The class is stored before its dependencies are fetched, so a reference back to it is
		// already in the map and stops the recursion. For example, A references B and B references
		// A: B's lookup finds A and fetches nothing.
		this.apexClassesMapNeeded.put(parsedApexClass.getName(), parsedApexClass);
		parseEncounteredCustomTypes(listener.getParserHelper().getCustomTypesEncountered());
		return parsedApexClass;
	}	

	/**
	 * Type names already in the map are skipped. Each remaining name is fetched, and its body is
	 * parsed, which recurses into that class's own custom types.
	 */
	private void parseEncounteredCustomTypes(List<String> customTypes) throws SalesforceException {
		List<String> apexClassesNeedParsing = new ArrayList<String>();
		// get list of apex classes needed to be parsed
		for(String customType: customTypes) {
			String primaryApexClass = getPrimaryApexClass(customType);
			if(!apexClassesMapNeeded.containsKey(primaryApexClass))
				apexClassesNeedParsing.add(primaryApexClass);
		}
		
		// get the apex classes from Salesforce
		List<Map<String, Object>> data = SalesforceUtils.getApexClassesData(this.connector, apexClassesNeedParsing, false);
		// parse all the received apex classes 
		for (Map<String, Object> apexClassData : data) {
			// Each record fetched from Salesforce carries the class source under its "Body" key.
			String classBody = (String) apexClassData.get("Body");
			parse(classBody);
		}
	}
	
	/**
	 * Returns the text before the first dot, so "Outer.Inner" gives "Outer" and a name without a
	 * dot comes back unchanged.
	 */
	public String getPrimaryApexClass(String apexClassName) {
		String primaryApexClass = apexClassName;
		if(apexClassName.contains(".")) {
			primaryApexClass = apexClassName.substring(0,apexClassName.indexOf("."));
		}
		return primaryApexClass;
	}

	public Map<String, ApexClass> getApexClassesMapNeeded() {
		return apexClassesMapNeeded;
	}

	public void setApexClassesMapNeeded(Map<String, ApexClass> apexClassesMapNeeded) {
		this.apexClassesMapNeeded = apexClassesMapNeeded;
	}

}
