package com.telbetix.kokos.kepware.sender;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Class KepSub.
 */
public class KepSub {

	/**
	 * Maps configured names to Ind values; nameByInd holds the reverse and retByInd holds the
	 * optional Ret value per Ind.
	 */
	private HashMap<String,String> indByName= new HashMap<String,String>();
	private HashMap<String,String> nameByInd= new HashMap<String,String>();
	private HashMap<String,String> retByInd= new HashMap<String,String>();
	
	public String getInd(String varName) {
		return indByName.get(varName);
	}
	
	public boolean containsInd(String varName) {
		return indByName.containsKey(varName);
	}
	
	public String getName(String varInd) {
		return nameByInd.get(varInd);
	}
	
	public String getRet(String varInd) {
		return retByInd.get(varInd);
	}
	
	public boolean containsName(String varInd) {
		return nameByInd.containsKey(varInd);
	}
	
	/**
	 * Rows are applied in order, so a repeated Name or Ind keeps the last row's value.
	 */
	public void setConf(ArrayList<HashMap<String,String>> subConfTable) {
		for (HashMap<String,String> ele : subConfTable) {
				indByName.put(ele.get("Name"),ele.get("Ind"));
				nameByInd.put(ele.get("Ind"),ele.get("Name"));
				String retst = ele.get("Ret");
				// Rows without Ret leave retByInd untouched, so getRet returns null for that Ind.
				if (retst != null) {
					retByInd.put(ele.get("Ind"),ele.get("Ret"));
				}
			
		}
	}
}
