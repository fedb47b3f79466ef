package com.telbetix.kokos.kepware.sender;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Class KepSub.
 */
public class KepSub {

	/**
	 * Maps configured names to Ind values; ic holds the reverse and re holds the optional Ret
	 * value per Ind.
	 */
	private HashMap<String,String> ci= new HashMap<String,String>();
	private HashMap<String,String> ic= new HashMap<String,String>();
	private HashMap<String,String> re= new HashMap<String,String>();
	
	public String getInd(String varName) {
		return ci.get(varName);
	}
	
	public boolean containsInd(String varName) {
		return ci.containsKey(varName);
	}
	
	public String getName(String varInd) {
		return ic.get(varInd);
	}
	
	public String getRet(String varInd) {
		return re.get(varInd);
	}
	
	public boolean containsName(String varInd) {
		return ic.containsKey(varInd);
	}
	
	/**
	 * Rows are applied in order, so a repeated Name or Ind keeps the last row's value.
	 */
	public void setConf(ArrayList<HashMap<String,String>> subConfTable) {
		for (HashMap<String,String> ele : subConfTable) {
				ci.put(ele.get("Name"),ele.get("Ind"));
				ic.put(ele.get("Ind"),ele.get("Name"));
				String retst = ele.get("Ret");
				// Rows without Ret leave re untouched, so getRet returns null for that Ind.
				if (retst != null) {
					re.put(ele.get("Ind"),ele.get("Ret"));
				}
			
		}
	}
}
