/*
 * Walks an ANTLR parse tree of Apex source, built with a Java grammar, and fills the ApexClass,
 * ApexMethod, Parameter, Type and Annotation objects passed in. parseTypeDeclaration starts the
 * descent. Each method loops over a node's children and hands each child to the method for its
 * context type, so the call chain follows the grammar nesting. Model objects are created and
 * attached to their parent before their subtree is parsed. Every type name not found in the
 * sObject or primitive maps is appended to customTypesEncountered, which callers read after the
 * walk.
 */
package org.mule.modules.salesforce.apex.antlr.rest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNodeImpl;
import org.mule.modules.salesforce.apex.antlr.JavaParser;
import org.mule.modules.salesforce.apex.rest.representation.Annotation;
import org.mule.modules.salesforce.apex.rest.representation.ApexClass;
import org.mule.modules.salesforce.apex.rest.representation.ApexMethod;
import org.mule.modules.salesforce.apex.rest.representation.Parameter;
import org.mule.modules.salesforce.apex.rest.representation.Type;

public class ApexRestANTLRHelper 
{   
	/**
	 * Keyed by sObject name; only the keys are consulted, to decide whether a type name is known.
	 */
	private Map<String, String> sObjectsMap;
	/**
	 * Keyed by Apex primitive type name; like the sObject map, only the keys are consulted.
	 */
	private Map<String, String> apexPrimitiveTypes;
	/**
	 * Unknown type names in the order they were met; duplicates are kept because setTypeName
	 * appends without checking.
	 */
	private List<String> customTypesEncountered = new ArrayList<String>();
	
	public ApexRestANTLRHelper(Map<String, String> sObjects, Map<String, String> apexPrimitives) {
		this.customTypesEncountered = new ArrayList<String>();
		this.sObjectsMap = sObjects;
		this.apexPrimitiveTypes = apexPrimitives;
	}
	
	/**
	 * Sets the name on the type, and records the name as custom when neither map has it as a key.
	 * For example, "Account" in the sObject map is only set, while "MyWrapper" is also appended to
	 * the list.
	 */
	private void setTypeName(Type type, String typeName) {
		type.setName(typeName);
		if(!isKnownType(typeName)) {
			customTypesEncountered.add(typeName);
		}
	}
	
	/**
	 * Returns true when the name is a key of either map, that is a known sObject or Apex primitive.
	 */
	private boolean isKnownType(String type) {
		if(sObjectsMap.containsKey(type) || apexPrimitiveTypes.containsKey(type)) {
			return true;
		}
		return false;
	}
	
	/**
	 * All class-level modifiers feed one shared Annotation instance, and it is attached to the
	 * class as soon as the first modifier is seen. A ClassDeclaration child then triggers parsing
	 * of the name and body.
	 */
	public void parseTypeDeclaration(ParseTree typeDeclaration, ApexClass apexClass) {
		int nrOfChildern = typeDeclaration.getChildCount();
		Annotation classAnnotation = new Annotation();
		for(int i=0; i<nrOfChildern; i++){
			ParseTree child = typeDeclaration.getChild(i);
			if(child instanceof JavaParser.ClassOrInterfaceModifierContext) {
				apexClass.setClassAnnotation(classAnnotation);
				if(child.getChildCount()>0 && child.getChild(0) instanceof JavaParser.AnnotationContext) {
					parseAnnotation(child.getChild(0), classAnnotation);					
				}
			}
			else if(child instanceof JavaParser.ClassDeclarationContext) {
				parseClassDeclaration(child,apexClass);
			}
		}
	}
	
	/**
	 * Only ClassOrInterfaceModifier children are followed; other modifier children add nothing to
	 * the method.
	 */
	public void parseModifier(ParseTree modifier, ApexMethod apexMethod) {
		int nrOfChildern = modifier.getChildCount();
		for(int i=0; i<nrOfChildern; i++) {
			ParseTree child = modifier.getChild(i);
			if(child instanceof JavaParser.ClassOrInterfaceModifierContext) {
				parseClassOrInterfaceModifier(child, apexMethod);
			}
		}
	}
	

	/**
	 * Each annotation child gets a fresh Annotation, attached to the method as its HTTP method
	 * annotation before it is filled.
	 */
	public void parseClassOrInterfaceModifier(ParseTree classOrInterfaceModifier, ApexMethod apexMethod) {
		int nrOfChildern = classOrInterfaceModifier.getChildCount();
		for(int i=0; i<nrOfChildern; i++) {
			ParseTree child = classOrInterfaceModifier.getChild(i);
			if(child instanceof JavaParser.AnnotationContext) {
				Annotation methodAnnotation = new Annotation();
				apexMethod.setHttpMethodAnnotation(methodAnnotation);
				parseAnnotation(child, methodAnnotation);
			}			
		}
	}
	
	public void parseAnnotation(ParseTree annotation, Annotation apexAnnotation) {
		int nrOfChildern = annotation.getChildCount();
		for(int i=0; i<nrOfChildern; i++) {
			ParseTree child = annotation.getChild(i);
			if(child instanceof JavaParser.AnnotationNameContext) {
				parseAnnotationName(child, apexAnnotation);
			}
			else if(child instanceof JavaParser.ElementValuePairsContext) {
				parseElementValuePairs(child, apexAnnotation);
			}
		}
	}

	public void parseElementValuePairs(ParseTree elementValuePairs, Annotation apexAnnotation) {
		int nrOfChildern = elementValuePairs.getChildCount();
		for(int i=0; i<nrOfChildern; i++) {
			ParseTree child = elementValuePairs.getChild(i);
			if(child instanceof JavaParser.ElementValuePairContext) {
				parseElementValuePair(child, apexAnnotation);
			}
		}
	}

	public void parseElementValuePair(ParseTree elementValuePair, Annotation apexAnnotation) {
		int nrOfChildern = elementValuePair.getChildCount();
		for(int i=0; i<nrOfChildern; i++) {
			ParseTree child = elementValuePair.getChild(i);
			if(child instanceof TerminalNodeImpl) {
				if(!child.getText().equals("=")) {
					apexAnnotation.setAttributeKey(child.getText());
				}
			}
			else if(child instanceof JavaParser.ElementValueContext) {
				apexAnnotation.setAttributeValue(child.getText());
			}
		}
	}

	public void parseAnnotationName(ParseTree annotationName, Annotation annotation) {
		int nrOfChildern = annotationName.getChildCount();
		for(int i=0; i<nrOfChildern; i++) {
			ParseTree child = annotationName.getChild(i);
			if(child instanceof JavaParser.QualifiedNameContext) {
				parseQualifiedName(child, annotation);
			}
		}
	}

	/**
	 * Called with every terminal child in order, and for a dotted name the "." tokens are
	 * terminals too.
	 */
	public void parseQualifiedName(ParseTree qualifiedName, Annotation annotation) {
		int nrOfChildern = qualifiedName.getChildCount();
		for(int i=0; i<nrOfChildern; i++) {
			ParseTree child = qualifiedName.getChild(i);
			if(child instanceof TerminalNodeImpl) {
				annotation.setQualifiedName(child.getText());
			}
		}
	}
	
	public void parseClassBodyDeclaration(ParseTree classBodyDeclaration, ApexClass apexClass) {
		int nrOfChildern = classBodyDeclaration.getChildCount();
		for(int i=0; i < nrOfChildern; i++) {
			ParseTree child = classBodyDeclaration.getChild(i);
			if(child instanceof JavaParser.MemberDeclarationContext) {
				parseMemberDeclaration(child,apexClass);
			}
		}
	}
	
	/**
	 * Expects the class body declaration that encloses the member, because in this grammar the
	 * modifiers, and so the annotations, are siblings of the member declaration rather than its
	 * children.
	 */
	private void parseMethodAnnotation(ParseTree classBodyDeclaration, ApexMethod apexMethod) {
		int nrOfChildern = classBodyDeclaration.getChildCount();
		for(int i=0; i < nrOfChildern; i++) {
			ParseTree child = classBodyDeclaration.getChild(i);
			if(child instanceof JavaParser.ModifierContext) {
				parseModifier(child, apexMethod);
			}
		}
	}



	/**
	 * Each method, field or nested class is added to the class before its subtree is parsed, so
	 * the model keeps source order.
	 */
	public void parseMemberDeclaration(ParseTree memberDeclaration, ApexClass apexClass) {
		int nrOfChildern = memberDeclaration.getChildCount();
		for(int i=0; i<nrOfChildern; i++) {
			ParseTree child = memberDeclaration.getChild(i);
			if(child instanceof JavaParser.MethodDeclarationContext) {
				ApexMethod apexMethod = new ApexMethod();
				apexClass.addMethod(apexMethod);
				// Passes the parent node, since the annotations sit beside the member declaration
				// in the tree.
				parseMethodAnnotation(memberDeclaration.getParent(), apexMethod);
				parseMethodDeclaration(child, apexMethod);
			}
			else if(child instanceof JavaParser.FieldDeclarationContext) {
				Parameter member = new Parameter();
				apexClass.addMember(member);
				parseFieldDeclaration(child, member);
			}	
			else if(child instanceof JavaParser.ClassDeclarationContext) {
				ApexClass innerClass = new ApexClass();
				// Nested classes get their own ApexClass and are parsed with the same descent,
				// which recurses as deeply as the source nests.
				apexClass.addInnerClass(innerClass);
				parseClassDeclaration(child,innerClass);
			}
		}
	}

	/**
	 * The class name is the terminal that directly follows the "class" keyword. For children
	 * "class", "Foo", classBody, the keyword is at index 0, so index 1 sets the name Foo.
	 */
	public void parseClassDeclaration(ParseTree classDeclaration, ApexClass apexClass) {
		int nrOfChildern = classDeclaration.getChildCount();
		int classDeclaratorPosition = -1;
		for(int i=0; i<nrOfChildern; i++) {
			ParseTree child = classDeclaration.getChild(i);
			if(child instanceof TerminalNodeImpl) {
				if(child.getText().equals("class")) {
					classDeclaratorPosition = i;
				}
				else if(i==(classDeclaratorPosition+1)) {
					apexClass.setName(child.getText());
				}
			}
			else if(child instanceof JavaParser.ClassBodyContext) {
				parseClassBody(child, apexClass);
			}
		}
	}

	public void parseClassBody(ParseTree classBody, ApexClass apexClass) {
		int nrOfChildern = classBody.getChildCount();
		for(int i=0; i<nrOfChildern; i++) {
			ParseTree child = classBody.getChild(i);
			if(child instanceof JavaParser.ClassBodyDeclarationContext) {
				parseClassBodyDeclaration(child, apexClass);
			}
		}
	}

	/**
	 * The field's type goes into a new Type attached to the Parameter, and its name comes from the
	 * declarators.
	 */
	public void parseFieldDeclaration(ParseTree fieldDeclaration, Parameter variable) {
		int nrOfChildern = fieldDeclaration.getChildCount();
		for(int i=0; i<nrOfChildern; i++) {
			ParseTree child = fieldDeclaration.getChild(i);
			if(child instanceof JavaParser.TypeContext) {
				Type type = new Type();
				variable.setType(type);
				parseType(child, type);
			}
			else if(child instanceof JavaParser.VariableDeclaratorsContext) {
				parseVariableDeclarators(child, variable);
			}
		}
	}

	/**
	 * Every declarator in a comma-separated list writes into the same Parameter.
	 */
	public void parseVariableDeclarators(ParseTree variableDeclarators, Parameter variable) {
		int nrOfChildern = variableDeclarators.getChildCount();
		for(int i=0; i<nrOfChildern; i++) {
			ParseTree child = variableDeclarators.getChild(i);
			if(child instanceof JavaParser.VariableDeclaratorContext) {
				parseVariableDeclarator(child, variable);
			}
		}
	}

	/**
	 * Both a direct terminal child and the identifier inside a VariableDeclaratorId are passed to
	 * setParameterName.
	 */
	public void parseVariableDeclarator(ParseTree variableDeclarator, Parameter variable) {
		int nrOfChildern = variableDeclarator.getChildCount();
		for(int i=0; i<nrOfChildern; i++) {
			ParseTree child = variableDeclarator.getChild(i);
			if(child instanceof TerminalNodeImpl) {
				variable.setParameterName(child.getText());
			}
			else if(child instanceof JavaParser.VariableDeclaratorIdContext) {
				parseVariableDeclaratorId(child, variable);
			}
		}
	}

	public void parseVariableDeclaratorId(ParseTree variableDeclaratorId, Parameter variable) {
		int nrOfChildern = variableDeclaratorId.getChildCount();
		for(int i=0; i<nrOfChildern; i++) {
			ParseTree child = variableDeclaratorId.getChild(i);
			if(child instanceof TerminalNodeImpl) {
				variable.setParameterName(child.getText());
			}
		}
	}

	/**
	 * Relies on fixed child positions: 0 is the return type, 1 the method name and 2 the formal
	 * parameters. A terminal return type such as void becomes a Parameter built from its token
	 * text.
	 */
	public void parseMethodDeclaration(ParseTree methodDeclaration, ApexMethod method) {
		if(methodDeclaration.getChildCount() > 0) {
			ParseTree outputType = methodDeclaration.getChild(0);
			if(outputType instanceof TerminalNodeImpl) {
				Parameter outputParameter = new Parameter(outputType.toString());
				method.setOutput(outputParameter);
			}
			else {
				List<Parameter> outputParameterList = new ArrayList<Parameter>();
				parseFormalParameters(outputType, outputParameterList);
				// The return type subtree is run through parseFormalParameters, whose first
				// Parameter becomes the output. When that yields nothing, for example for a
				// primitive-type node, the raw text of the type is used.
				method.setOutput(outputParameterList.isEmpty() ? new Parameter(outputType.getText()) : outputParameterList.get(0));
			}
			
			ParseTree methodName = methodDeclaration.getChild(1);
			method.setName(methodName.getText());

			ParseTree inputParameters = methodDeclaration.getChild(2);
			List<Parameter> inputParametersList = new ArrayList<Parameter>();
			parseFormalParameters(inputParameters, inputParametersList);
			method.setInputParameters(inputParametersList);
			
			System.out.println();
			System.out.println();
			System.out.println();
		}
	}
	
	/**
	 * Terminal children collect bracket tokens, and a nested ClassOrInterfaceType fills the name.
	 */
	public void parseType(ParseTree type, Type parameterType) {
		int noOfChildren = type.getChildCount();
		if(noOfChildren > 0) {
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i<noOfChildren; i++) {
				ParseTree child = type.getChild(i);
				if(child instanceof JavaParser.ClassOrInterfaceTypeContext) {
					parseClassOrInterfaceType(child,parameterType);
				}
				else if(child instanceof TerminalNodeImpl) {
					sb.append(child.getText());
				}
			}
			
			// An array form is turned into a list. For Account[], sb is "[]", so a Type is built
			// from the Account type, the outer type is cleared and becomes a list whose generic
			// type is that inner Type. The inner Type must be built before the clear.
			if(sb.toString().startsWith("[") && sb.toString().endsWith("]")) {
				Type genericType = new Type(parameterType);
				parameterType.clear();
				parameterType.setGenericTypeName(genericType);
				parameterType.setList(true);
				sb.setLength(0);
			}
		}
		System.out.println(type);
	}
	
	/**
	 * "List" and "Map", matched case-insensitively, only set flags. Other terminals, including
	 * dots, are concatenated into the name, so Outer.Inner yields "Outer.Inner".
	 */
	public void parseClassOrInterfaceType(ParseTree classOrInterfaceType, Type parameterType) {
		int noOfChildren = classOrInterfaceType.getChildCount();
		if(noOfChildren > 0) {
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i<noOfChildren; i++) {
				ParseTree child = classOrInterfaceType.getChild(i);
				if(child instanceof TerminalNodeImpl) {
					if(child.getText().toLowerCase().equals("list") ) {
						parameterType.setList(true);
					}
					else if(child.getText().toLowerCase().equals("map") ) {
						parameterType.setMap(true);
					}
					else {
						// currently only used to append the text without the generics info.
						sb.append(child.getText());
					}
				}
				else if(child instanceof JavaParser.TypeArgumentsContext) {
					// For a List or Map the type arguments fill a new inner Type. For Map<String,
					// Account>, both arguments are parsed into that same inner Type, one after the
					// other. For any other generic type, the arguments go into the type itself.
					if(parameterType.isList() || parameterType.isMap()) {
						Type parameterInnerType = new Type();
						parameterType.setGenericTypeName(parameterInnerType);
						parseTypeArguments(child,parameterInnerType);
					}
					else {
						 parseTypeArguments(child,parameterType);
					}
				}
			}
			// A bare List or Map wrapper builds no text, so this check keeps an empty name from
			// being set or recorded as custom.
			if(!sb.toString().isEmpty())
				setTypeName(parameterType, sb.toString());
		}
	}

	public void parseTypeArguments(ParseTree typeArguments, Type parameterType) {
		int noOfChildren = typeArguments.getChildCount();
		if(noOfChildren > 0) {
			for(int i = 0; i<noOfChildren; i++) {
				ParseTree child = typeArguments.getChild(i);
				if(child instanceof JavaParser.TypeArgumentContext) {
					parseTypeArgument(child, parameterType);
				}
			}
		}		
	}

	/**
	 * Each Type child is parsed into the same target, which is how the recursion reaches nested
	 * generics.
	 */
	public void parseTypeArgument(ParseTree typeArgument,  Type parameterType) {
		int noOfChildren = typeArgument.getChildCount();
		if(noOfChildren > 0) {
			for(int i = 0; i<noOfChildren; i++) {
				ParseTree child = typeArgument.getChild(i);
				if(child instanceof JavaParser.TypeContext) {
					parseType(child , parameterType);
				}
			}
		}
		System.out.println(typeArgument);
	}
	
	/**
	 * Serves both method parameter lists and return types. Each ClassOrInterfaceType or Type child
	 * adds one Parameter, in order, and terminal texts are concatenated to detect brackets.
	 */
	public void parseFormalParameters(ParseTree formalParameters, List<Parameter> parameterList) {
		int noOfChildren = formalParameters.getChildCount();
		if(noOfChildren > 0) {
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i<noOfChildren; i++) {
				ParseTree child = formalParameters.getChild(i);
				if(child instanceof JavaParser.ClassOrInterfaceTypeContext) {
					Parameter parameter = new Parameter();
					Type parameterType = new Type();
					parameter.setType(parameterType);
					parameterList.add(parameter);
					parseClassOrInterfaceType(child, parameterType);
				}
				else if(child instanceof TerminalNodeImpl) {
					sb.append(child.getText());
				}
				else if(child instanceof JavaParser.FormalParameterListContext) {
					if(sb.toString().startsWith("[") && sb.toString().endsWith("]")) {
						parameterList.get(i-1).getType().setList(true);
						sb.setLength(0);
					}
					parseFormalParameterList(child, parameterList);
				}
				else if(child instanceof JavaParser.TypeContext) {
					Parameter parameter = new Parameter();
					Type parameterType = new Type();
					parameter.setType(parameterType);
					parameterList.add(parameter);
					parseType(child, parameterType);
				}
			}
			
			// Trailing brackets mark the last collected Parameter as a list. For a return type
			// Account[], sb is "[]" and the Account parameter gets the list flag. A parameter list
			// only gathers "()" and is left unchanged.
			if(sb.toString().startsWith("[") && sb.toString().endsWith("]")) {
				parameterList.get(parameterList.size() - 1).getType().setList(true);
				sb.setLength(0);
			}
			System.out.println(sb.toString());
		}
	}
	
	public void parseFormalParameterList(ParseTree formalParameterList, List<Parameter> parameterList) {
		int noOfChildren = formalParameterList.getChildCount();
		if(noOfChildren > 0) {
			for(int i = 0; i<noOfChildren; i++) {
				ParseTree child = formalParameterList.getChild(i);
				if(child instanceof JavaParser.FormalParameterContext) {
					parseFormalParameter(child, parameterList);
				}
			}
		}
	}

	/**
	 * Builds one Parameter per formal parameter and adds it even when no type or name child is
	 * found. Modifier children are ignored.
	 */
	public void parseFormalParameter(ParseTree formalParameter, List<Parameter> parameterList) {
		int noOfChildren = formalParameter.getChildCount();
		if(noOfChildren > 0) {
			Parameter parameter = new Parameter();
			for(int i = 0; i<noOfChildren; i++) {
				ParseTree child = formalParameter.getChild(i);
				if(child instanceof JavaParser.TypeContext) {
					Type parameterType = new Type();
					parameter.setType(parameterType);
					parseType(child, parameterType);
				}
				else if(child instanceof JavaParser.VariableDeclaratorIdContext) {
					parameter.setParameterName(parseVariableDeclaratorId(child));
				}
			}
			parameterList.add(parameter);
		}
	}
	
	/**
	 * Returns "" when the node has no children. Otherwise it returns the text of the first child
	 * only, so trailing brackets on the name are dropped.
	 */
	public String parseVariableDeclaratorId(ParseTree variableDeclaratorId) {
		String variableId = "";
		int noOfChildren = variableDeclaratorId.getChildCount();
		if(noOfChildren > 0) {
			variableId = variableDeclaratorId.getChild(0).toString();
		}
		return variableId;
	}

	/**
	 * Returns the live list, so later parsing with this helper keeps appending to what the caller
	 * holds.
	 */
	public List<String> getCustomTypesEncountered() {
		return customTypesEncountered;
	}

	/**
	 * Replaces the list that setTypeName appends to from then on.
	 */
	public void setCustomTypesEncountered(List<String> customTypesEncountered) {
		this.customTypesEncountered = customTypesEncountered;
	}
}
