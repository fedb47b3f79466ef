/*
 * Builds two equal-length lists of ParameterCompare entries, aligned by position, from two
 * configurations. Each configuration's parameters are wrapped in ParameterCompare objects, with an
 * extra ParameterUle entry when museo is set and ule is not null. A union of the two sets is
 * collected in first-seen order: all of conf1's entries, then conf2's entries that are not already
 * present. For each union entry, both sides receive the matching entry or a blank placeholder.
 * Callers must call makeParameterCompareList before the getters; until then, the list getters
 * return null.
 */
package legacy.smart.swing.xmlcompare;

import com.belnozo.utilities.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import legacy.smart.hhr.configuration.Configuration;
import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.parametertype.ParameterUle;

public class ParameterCompareList {
	
	private static final String CLASS_NAME = ParameterCompareList.class.getSimpleName();

    private Configuration conf1, conf2;

    /**
     * Parallel outputs: index i in both lists refers to the same parameter, and an absent side is
     * an empty ParameterCompare.
     */
    private Vector pcList1;
    private Vector pcList2;
    private String xml1, xml2;
    
	public ParameterCompareList( Configuration _conf1, Configuration _conf2) {
		conf1 = _conf1;
		conf2 = _conf2;
		// non uso la variabile xml perche' 
      	// il parser lo aggiusta
		xml1 = conf1.getXml();
		xml2 = conf2.getXml();
	}
		
	/**
	 * Matching uses ParameterCompare.equals through Vector.contains and indexOf, so the work grows
	 * with the square of the list size. Any exception is only logged, which can leave the lists
	 * partly filled.
	 */
	public void makeParameterCompareList() {
	
		try {
			
			// conf --> pcList
	
			pcList1 = new Vector();
			pcList2 = new Vector();
	
			// get all configuration's parameters from configuration {1}
	        List pconfList1 = new ArrayList();
	        List pconfList2 = new ArrayList();
			pconfList1.addAll(conf1.getAllParameters());
			
			if ( conf1.museo ) {
				if (conf1.ule != null) {
					Parameter ule = new ParameterUle();
					ule.setActualValue( conf1.ule) ;
					pconfList1.add(ule);
				}
			}			
			pconfList2.addAll(conf2.getAllParameters());
			if ( conf2.museo ) {
				if ( conf2.ule != null) {
					Parameter ule = new ParameterUle();
					ule.setActualValue( conf2.ule) ;
					pconfList2.add(ule);
				}
			}			
			
			Vector pcListAll = new Vector();
			Vector pcListTemp1 = new Vector();
			Vector pcListTemp2 = new Vector();
			
			// building pcListTemp1 from pconfList1
			Iterator it = pconfList1.iterator();
			while (it.hasNext()) {
				Parameter p1 = (Parameter) it.next();
				ParameterCompare pc1 = new ParameterCompare(p1);
				pcListTemp1.add(pc1);
	    		// A duplicate within one configuration enters the union once, and indexOf below
	    		// always picks its first occurrence.
	    		if (!pcListAll.contains(pc1)) pcListAll.add(pc1);
			}
	
			Iterator it1 = pconfList2.iterator();
			while (it1.hasNext()) {
				Parameter p2 = (Parameter) it1.next();
				ParameterCompare pc2 = new ParameterCompare(p2);
				pcListTemp2.add(pc2);
	    		if (!pcListAll.contains(pc2)) pcListAll.add(pc2);
			}
	
			// For example, conf1 with A,B and conf2 with B,C give the union A,B,C; pcList1 becomes
			// A, B, blank named C, and pcList2 becomes blank, B, C.
			Iterator it2 = pcListAll.iterator();
			while (it2.hasNext()) {
				ParameterCompare pc = (ParameterCompare) it2.next();
				if (pcListTemp1.contains(pc)) {
					int index = pcListTemp1.indexOf(pc);
					pcList1.add(pcListTemp1.get(index));
				} else {
					// The placeholder on side 1 carries the name, so the name column, which is
					// taken from the first list, is never empty.
					ParameterCompare pc1 = new ParameterCompare();
					pc1.setName(pc.getName());
					pcList1.add(pc1);
				}
				if (pcListTemp2.contains(pc)) {
					int index = pcListTemp2.indexOf(pc);
					pcList2.add(pcListTemp2.get(index));
				} else {
					// The side-2 placeholder gets no name, because the table and the report read
					// names only from side 1.
					ParameterCompare pc2 = new ParameterCompare();
					pcList2.add(pc2);
				}			
			}

		} catch ( Exception ex) {
			Log.error(CLASS_NAME ,ex.getMessage());
		}        
		
	}

	public Vector getPcList1() {
		return pcList1;
	}
	
	public Vector getPcList2() {
		return pcList2;
	}

	public String getXml1() {
		return xml1;
	}
	
	public String getXml2() {
		return xml2;
	}
	
}
