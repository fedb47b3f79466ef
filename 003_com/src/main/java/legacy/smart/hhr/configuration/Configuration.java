/*
 * Holds one parsed device configuration: parameters kept in a list and in two maps keyed by
 * command code and by name, plus messages, groups, table references, code tables, ULE parameter
 * lists and the page tree used for titles. addParameter subscribes to each parameter's value and
 * enable properties and re-fires them as PARAM_CHANGE, so one listener on the configuration hears
 * every edit. The list helpers select parameters by flag, type or name pattern, climb to root
 * parameters for sending, or flatten composites into SimpleParameter leaves tagged with their page
 * titles.
 */
package legacy.smart.hhr.configuration;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.data.configuration.ImageIllumination;
import com.belnozo.model.data.configuration.Imager;
import com.belnozo.model.data.configuration.Interface;
import com.belnozo.utilities.Log;
import com.jgoodies.binding.beans.Model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import legacy.smart.hhr.configuration.parametertype.ParameterADV;
import legacy.smart.hhr.configuration.parametertype.ParameterADVMuseo;
import legacy.smart.hhr.configuration.tableref.TableRef;
import legacy.smart.hhr.ule.UleParameter;

public class Configuration extends Model {
    private static final String CLASS_NAME = Configuration.class.getSimpleName();
    

	public String xml;

	public static final String PARAM_CHANGE = "PARAM_CHANGE";

       public boolean supendTest = false;

	public String model = "";

        public String releaseSW = "";

        //field for museo device
        public boolean museo = false;

        // Museo 2D device
        public boolean museo2D = false;

	public boolean disableImageCapture = false;
	public boolean disableImageCaptureOnUSB = false;
	public boolean disableImageCaptureOnRS232 = false;
        /**
         * The only disable flag here that starts as true.
         */
        public boolean disableImageCaptureOnSPP = true;
        public boolean disableOnDecodeLabel = false;
        public boolean enableImageCaptureProcessingBar = false;
	public int concatenateMatrixLabelUleByteMax = 0;
        public String ule = null;

	// Lista di tutti i parametri
	protected List paramList = new ArrayList();
	// Mappe con tutti i parametri, indicizzate per codice e per nome
	protected Map paramMapByCode = new HashMap();
	protected Map paramMapByName = new HashMap();

	// Comandi da inviare prima della stampa
	public List prePrintConf = new ArrayList();
	// Comandi da inviare dopo la stampa
	public List postPrintConf = new ArrayList();

	// Lista di parametri ULE
	private Map<String, List<UleParameter>> listUleParameterMap = new HashMap<String, List<UleParameter>>();

	/**
	 * Keyed by message name and filled only through addMessage.
	 */
	protected Map messageMap = new HashMap();

	// Mappa usata per i gruppi
	protected Map parameterGroupMap = new HashMap();
	// Mappa usata per i tablereaf
	protected Map tablerefMap = new HashMap();

	// Code Table parsata
	protected Map theCodeTable = new LinkedHashMap();

	// Driver license code tables
	private Map driverLicenseCodeTable = new LinkedHashMap();
	private Map driverLicenseCodeTable2 = new LinkedHashMap();

    /**
     * getPageForParameter, and through it getAllParameters, needs rootPage set first.
     */
    public Page rootPage;
    public Page rootBasicPage;

	public ReadMemoryMapSet readConfRS232 = null;

	public String codeSelectionSlots;

    //list of parameters used to capture a picture
    private List<String> imageCaptureParamas = new ArrayList<String>();

	public List<Imager> imagerList = new ArrayList<Imager>();

	public List<ImageIllumination> imageIlluminationList = new ArrayList<ImageIllumination>();

	public List<Interface> interfaceList = new ArrayList<Interface>();

	/**
	 * Developer-only messages are kept only in developer mode; a later message with the same name
	 * replaces the earlier one.
	 */
	public void addMessage(Message message) {
		if (ChromiumEngine.getInstance().IsDeveloperMode()) {
			messageMap.put(message.getName(), message);
		} else {
			if (!message.isDeveloper()) {
				messageMap.put(message.getName(), message);
			}

		}

	}

	public Message getMessage(String name) {
		return (Message) messageMap.get(name);
	}

	// Aggiunge un gruppo
	public void addParameterGroup(String groupName, List parametersName) {
		// A repeated group name replaces the previous list, which is stored by reference.
		parameterGroupMap.put(groupName, parametersName);
	}

	// Recupera un gruppo
	public List getParameterGroup(String groupName) {
		return (List) parameterGroupMap.get(groupName);
	}

	// Aggiunge una riga di tableaf
	public void addTabelRef(TableRef tableref) {
		tablerefMap.put(tableref.name, tableref);
	}

	// Recupera una riga di tableaf
	public TableRef getTableRef(String name) {
		return (TableRef) tablerefMap.get(name);
	}

	// Aggiunge un parametro alla lista e alle mappe

	public void addParameter(final Parameter _parameter) {
		// Both listeners re-fire with a null old value and the parameter as the new value, so the
		// event is never suppressed and tells listeners which parameter changed, not its new
		// value.
		_parameter.addPropertyChangeListener("value",
				new PropertyChangeListener() {

					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						firePropertyChange(Configuration.PARAM_CHANGE, null,
								_parameter);
					}
				});
		_parameter.addPropertyChangeListener("enable",
				new PropertyChangeListener() {

					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						firePropertyChange(Configuration.PARAM_CHANGE, null,
								_parameter);
					}
				});
		// A second parameter with the same code or name replaces the first in that map, but both
		// stay in paramList, so lookups return the latest one.
		paramMapByCode.put(_parameter.getCmdCode(), _parameter);
		paramMapByName.put(_parameter.getName(), _parameter);
		paramList.add(_parameter);
	}

	public void setTheCodeTable(Map theCodeTable) {
		this.theCodeTable = theCodeTable;
	}

	// Recupera un parametro dato il suo command code
	public Parameter getParameterByCode(String code) {
		return (Parameter) paramMapByCode.get(code);
	}

	// Recupera un parametro dato il nome
	public Parameter getParameterByName(String name) {
		return (Parameter) paramMapByName.get(name);
	}

	// Restituisce la lista dei parametri
	public List getParameterList() {
		// The live list, not a copy; additions made through it bypass the maps and listeners.
		return paramList;
	}

    // Restituisce la lista dei parametri flaggati da inviare al device
    public List filterParameterList(List pList) {
        // Entries that are not a Parameter are ignored; each flagged parameter is replaced by the
        // top of its parent chain, once, so two flagged children of one root yield that root a
        // single time.
        List pList2 = new ArrayList();
        for(Iterator it = pList.iterator(); it.hasNext();) {
            Object o = it.next();
            if(o instanceof Parameter) {
                Parameter p = (Parameter)o;
                if (p.isSendToDevice()) {
                    Parameter param = (Parameter) o;
                    addParameter( param, pList2);
                }
            }
        }
        return pList2;
    }

    // Ricorsiva: aggiunge il parametro radice della gerarchia
    private List addParameter(Parameter param, List pList2) {
        // Climbs through getParent until a parameter has no parent; equals decides duplicates.
        if(param.hasParent()) {
            Parameter parent = param.getParent();
            addParameter(parent, pList2);
        } else {
            if (!pList2.contains(param)) {
                pList2.add(param);
            }
        }
        return pList2;
    }

    // Espande la lista di multiparam
    public List expandParameterList(List pList) {
        // Composites are replaced by their SimpleParameter leaves, depth first and without
        // deduplication: a composite with children A and B, where B holds C and D, yields A, C, D.
        List pList2 = new ArrayList();
        for(Iterator it = pList.iterator(); it.hasNext();) {
            Object o = it.next();
            if(o instanceof Parameter) {
                Parameter param = (Parameter)o;
                if (param instanceof SimpleParameter) {
                    pList2.add(param);
                } else {
                    expandParameter(param,pList2);
                }
            }
        }
        return pList2;
    }          
    
    private List expandParameter(Parameter param, List pList2) {
        // getChildParameters must return a non-null list; nested composites recurse to any depth.
        List list = param.getChildParameters();
        for(Iterator itp = list.iterator(); itp.hasNext();) {
                Parameter sp = (Parameter)itp.next();
                if(sp instanceof SimpleParameter) {
                    pList2.add(sp);
                } else {
                    expandParameter(sp,pList2);
                }
        }
        return pList2;
    }    
    
	// Retituisce il Vector di param di un tipo _paramType(see class
	// Parameter,costante)
	public Vector getParameterListByParamType(int paramType) {
		// Scans only the top-level paramList, not children of composites, and returns a new Vector
		// in insertion order.
		Vector paramVector = new Vector();
		for (Iterator it = getParameterList().iterator(); it.hasNext();) {
			Parameter param = (Parameter) it.next();
			if (param.getParamType() == paramType) {
				paramVector.add(param);
			}
		}
		return paramVector;
	}

	// Retituisce il Vector di param di un tipo specifico
	public Vector getParameterListByType(String type) {
		Vector paramVector = new Vector();
		for (Iterator it = getParameterList().iterator(); it.hasNext();) {
			Parameter param = (Parameter) it.next();
			// Every parameter needs a non-null type, or equals throws.
			if (param.getType().equals(type)) {
				paramVector.add(param);
			}
		}
		return paramVector;
	}

	// Recupera l'elenco dei parametri con nome matching con una espressione
	// regolare
	public ArrayList getParameterListByPattern(String pattern) {
		ArrayList paramList = new ArrayList();
		// matches() requires the whole name to match, so selecting names that start with Code
		// needs Code.*; an invalid pattern throws PatternSyntaxException.
		Pattern preg = Pattern.compile(pattern);
		for (Iterator it = getParameterList().iterator(); it.hasNext();) {
			Parameter p = (Parameter) it.next();
			if (preg.matcher(p.getName()).matches()) {
				paramList.add(p);
			}
		}
		return paramList;
	}

	// Restituisce la lista di tutti i parametri comprese le strutture composite
	public List getAllParameters() {
		// Returns a new flattened list with pageTitle filled in on each entry; rootPage must
		// already be set.
		List list = new ArrayList();
		addParamList(list, paramList);
		return list;
	}

	// Espande i parametri compositi nella lista
	private void addParamList(List list, List listToExpand) {
		for (Iterator it = listToExpand.iterator(); it.hasNext();) {
			Parameter elem = (Parameter) it.next();
			// The composite's page serves as the fallback title for internal parameters that have
			// no page of their own.
			Page page = getPageForParameter(elem);
			if (elem instanceof ParameterADVMuseo) {
				ParameterADVMuseo adv = (ParameterADVMuseo) elem;
				for (Iterator ita = adv.getInternalParam().iterator(); ita
						.hasNext();) {
					SimpleParameter pi = (SimpleParameter) ita.next();
					setPageTitle(pi, page);
					list.add(pi);
				}
			} else if (elem instanceof ParameterADV) {
				ParameterADV adv = (ParameterADV) elem;
				for (Iterator ita = adv.getInternalParam().iterator(); ita
						.hasNext();) {
					SimpleParameter pi = (SimpleParameter) ita.next();
					setPageTitle(pi, page);
					list.add(pi);
				}
			} else if (elem instanceof SimpleParameter) {
				SimpleParameter param = (SimpleParameter) elem;
				setPageTitle(param, page);

				// A simple parameter inside a MultiParameter pulls in every child of that parent,
				// itself included, each titled from its own page or this one.
				if (param.hasParent()
						&& param.getParent() instanceof MultiParameter) {
					MultiParameter mp = (MultiParameter) param.getParent();
					for (Iterator itm = mp.getChildParameters().iterator(); itm
							.hasNext();) {
						Parameter p = (Parameter) itm.next();
						setPageTitle(p, page);
						list.add(p);
					}

				} else {
					setPageTitle(param, page);
					list.add(param);
				}

			}
		}
	}

	// Set del title della Page a cui appartiene il parametro
	private void setPageTitle(Parameter param, Page page) {
		// Takes the title from the parameter's own page, else from the fallback page, else leaves
		// the empty string.
		String title = "";
		Page pp = getPageForParameter(param);
		if (pp != null) {
			title = pp.getTitle();
		} else if (page != null) {
			title = page.getTitle();
		}
		param.pageTitle = title;

	}

    // Recupera la pagine dato un parametro
    public Page getPageForParameter(Parameter param) {
        // Delegates the lookup to the page tree; a null rootPage throws NullPointerException.
        return rootPage.getPageForParameter(param);
    }

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

    public List<UleParameter> getListUleParameter(String uleTemplate) {
        // Null for a template that was never set or after a reset.
        return listUleParameterMap.get(uleTemplate);
    }

    public void setListUleParameter(String uleTemplate, List<UleParameter> listUleParameter) {
        listUleParameterMap.put(uleTemplate, listUleParameter);
    }

    public void resetListUleParameter() {
        // Drops every template's list; lookups return null until lists are set again.
        listUleParameterMap = new HashMap<String, List<UleParameter>>();
    }    

	public static void main(String[] args) throws Exception {
		// Parses a fixed configuration file name through ConfigurationFactory and logs when done;
		// the result is not kept.
		String xml = "config_HERON D130 MASK_1.0.0.00.xml";
		ConfigurationFactory.elabConfig(xml);
		Log.info(CLASS_NAME, "end");
	}

	public Map getDriverLicenseCodeTable() {
		// Returns the live map; the setter swaps in a new map rather than copying entries.
		return driverLicenseCodeTable;
	}

	public void setDriverLicenseCodeTable(Map driverLicenseCodeTable) {
		this.driverLicenseCodeTable = driverLicenseCodeTable;
	}

	public Map getDriverLicenseCodeTable2() {
		return driverLicenseCodeTable2;
	}

	public void setDriverLicenseCodeTable2(Map driverLicenseCodeTable2) {
		this.driverLicenseCodeTable2 = driverLicenseCodeTable2;
	}

    public List<String> getImageCaptureParamas() {
        // Returned and replaced by reference, not copied.
        return imageCaptureParamas;
    }

    public void setImageCaptureParamas(List<String> imageCaptureParamas) {
        this.imageCaptureParamas = imageCaptureParamas;
    }

}
