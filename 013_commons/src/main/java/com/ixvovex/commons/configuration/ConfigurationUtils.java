/*
 * Provides typed accessors with defaults or required checks for configuration maps, and a cached
 * loader and creator for properties files. It also turns dotted, indexed property keys into JSON
 * text. getJson selects keys with getKeysAsList and builds a tree of JsonizerObject, JsonizerList
 * and JsonizerValue nodes through JsonizerObject.get. It then renders that tree through their
 * toString overrides. getConfiguration and createConfiguration share one static cache, which is
 * separate from ConfigurationManager's.
 */
package com.ixvovex.commons.configuration;

import com.ixvovex.commons.collections.CollectionUtils;
import com.ixvovex.commons.io.FileUtils;
import com.ixvovex.commons.option.OptionUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.Transformer;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationUtils {

    private static Logger logger = LoggerFactory.getLogger(ConfigurationUtils.class);
	
	public static String getAndAssertString(Map<String, ? extends Object> config, String key) throws RuntimeException {
		String value = (String)config.get(key);
		
		if(value==null) {
			throw new RuntimeException(config+": missing required value for key: "+key);
		}
		
	    return value;
	}
    
	
	public static <K, V> String getString(Map<K, V> config, K key, String defaultValue) {
		try {
			// An absent key gives null, which passes the cast. Only a present non-String value
			// raises ClassCastException, which is rethrown with the key named.
			return OptionUtils.orElse((String) config.get(key), defaultValue);
		}
		catch(ClassCastException ex) {
			throw new RuntimeException("Expected "+key+" to be of type String ", ex);
		}
	}
	
	public static <K, V> int getInt(Map<K, V> config, K key, int defaultValue) {
		try {
			return OptionUtils.orElse((Integer) config.get(key), defaultValue);
		}
		catch(ClassCastException e) {
			// A non-Integer value is retried as a Double and truncated toward zero, so 3.7 gives
			// 3. The int default is widened to double and cast back, so it comes out unchanged.
			try {
				return (int)getDouble(config, key, defaultValue);
			}
			catch(ClassCastException ex) {
				throw new RuntimeException("Expected "+key+" to be of type int", ex);
			}
		}
	}
	
	public static <K, V> double getDouble(Map<K, V> config, K key, double defaultValue) {
		try {
			return OptionUtils.orElse((Double) config.get(key), defaultValue);
		}
		catch(ClassCastException ex) {
			throw new RuntimeException("Expected "+key+" to be of type double", ex);
		}
	}
	
	public static int getAndAssertInt(Map<String, ? extends Object> config, String key) throws RuntimeException {
		Integer value = (Integer)config.get(key);
		
		if(value == null) {
			throw new RuntimeException(config+": missing required value for key: "+key);
		}
		
	    return value;
	}
	
	
	public static double getAndAssertDouble(Map<String, ? extends Object> config, String key) throws RuntimeException {
		Double value = (Double)config.get(key);
		
		if(value == null) {
			throw new RuntimeException(config+": missing required value for key: "+key);
		}
		
		return value;		
	}
	
    public static String getAndAssertString(PropertiesConfiguration config, String key) throws RuntimeException {
        // A JVM system property with the same key overrides the file. With key=a in the file and
        // -Dkey=b on the command line, b is returned.
        String value = System.getProperty(key, config.getString(key));

        if (value != null) {
            return value;
        }
        throw new RuntimeException(config.getURL().getPath()+": missing required property: "+key);
    }
    
    public static String getJson(PropertiesConfiguration config, String prefix) {
    	JsonizerObject root = new JsonizerObject();
    	
    	for(String key : CollectionUtils.sort(ConfigurationUtils.getKeysAsList(config, prefix))) {
			String value = config.getString(key);

			// Cuts the prefix up to its last dot. With prefix "app.servers", "app".length()+1 is
			// 4, so "app.servers[0].host" becomes "servers[0].host", and the last prefix segment
			// stays as the top-level JSON name.
			key = key.substring(StringUtils.substringBeforeLast(prefix, ".").length()+1);
			
			JsonizerObject item = root.get(key);
			item.set(value);
    	}
    	
    	ArrayList<Object> values = new ArrayList<Object>(root.values());
    	// When the only top-level entry is a list, the wrapping object is dropped. A root holding
    	// just "servers" renders as [...] instead of {"servers": [...]}.
    	if(values.size() == 1 && values.get(0) instanceof JsonizerList) {
    		return values.get(0).toString();
    	}
    	else {
    		return root.toString();
    	}
    }
    
    
    public static List<String> getKeysAsList(PropertiesConfiguration config, String prefix) {
    	List<String> keysAsList = new ArrayList<String>();
    	
    	// getKeys receives the prefix cut at its last dot. startsWith then narrows the result to
    	// the full prefix, which may end mid-name, such as "app.serv".
    	String key = StringUtils.substringBeforeLast(prefix, ".");
        for(Object subkey : CollectionUtils.asList(config.getKeys(key))) {
            if(subkey.toString().startsWith(prefix)) {
                keysAsList.add(subkey.toString());
            }
        }
        
		return keysAsList;
	}
    
    /**
     * Return the configuration loaded from the class path or, failing that, from the search paths.
     * The result is cached by configFileName.
     * @param configFileName The name of the configuration file to be loaded.
     * @param searchPaths The comma separated list of paths used to find the configFileName.
     * @return The found configuration file.
     * @throws FileNotFoundException 
     */
    public static PropertiesConfiguration getConfiguration(String configFileName, String searchPaths) throws RuntimeException, FileNotFoundException {
        //At first check if we already have this Configuration...
        PropertiesConfiguration config = cache.get(configFileName);
        if (config != null) {
            return config;
        }

        //Second: WebApps reside in classPath! First Try of loading the local classpath
        try {
            config = new PropertiesConfiguration(configFileName);
        } catch (ConfigurationException e) {
        	// The loop has no break. Each existing candidate is loaded in turn, so the last
        	// existing one in search-path order is kept.
        	for (File file : FileUtils.toFileList(configFileName, searchPaths)) {
        		try {
        			if (file.exists()) {
	        			config = new PropertiesConfiguration(file.toURI().toURL());
	        		}
        		}
        		catch(ConfigurationException ex) {
        			// Loading errors on an existing file are wrapped as unchecked exceptions, so
        			// callers see only RuntimeException or FileNotFoundException.
        			throw new RuntimeException(ex);
        		} catch (MalformedURLException ex) {
        			throw new RuntimeException(ex);
				}
        	}
        }

        if (config == null) {
        	throw new FileNotFoundException("Cannot locate configuration source "+configFileName);
        }
        
        cache.put(configFileName, config);
        
        logger.info("Using configuration file: {}", config.getPath());
        
        return config;
    }
    
    public static PropertiesConfiguration createConfiguration(String configFileName, String searchPaths) throws RuntimeException {
    	// An empty configuration is saved only to the first candidate file and then cached. A null
    	// searchPaths yields an empty list and ends in the exception below.
    	PropertiesConfiguration config = new PropertiesConfiguration();
    	
    	List<File> configFileList = FileUtils.toFileList(configFileName, searchPaths);
    	if(!configFileList.isEmpty()) {
    		try {
				config.save(configFileList.get(0));
	    		cache.put(configFileName, config);
	    		logger.info("Created configuration file: {} / {}", config.getPath(), configFileList.get(0).getAbsoluteFile());
				return config;
			} catch (ConfigurationException ex) {
				throw new RuntimeException(ex);
			}
    	}
    	
    	throw new RuntimeException("Cannot create configuration file, no default search path defined: "+configFileList);
    }

    /**
     * Leaf node. Renders as a JSON number when the text parses as an int or double, otherwise as a
     * quoted string with only double quotes escaped; backslashes and control characters pass
     * through unchanged. A null value throws NullPointerException: parseInt(null) throws
     * NumberFormatException, which is caught, and parseDouble(null) then throws.
     */
    private static class JsonizerValue extends JsonizerObject {
    	public String toString() {
    		try {
    			// Integer is tried first, so "007" renders as 7. "1e3" falls through to Double and
    			// renders as 1000.0.
    			return ""+Integer.parseInt(value);
    		}
    		catch(NumberFormatException nfe) {
	    		try {
	    			return ""+Double.parseDouble(value);
	    		}
	    		catch(NumberFormatException nfe2) {
	    			return '"'+value.replaceAll("\"", "\\\\\"")+'"';
	    		}
    		}
    	}
    }
    
    private static class JsonizerObject extends HashMap<String, JsonizerObject> {
    	protected String value;
    	
    	public void set(String value) {
    		this.value = value;
    	}
    	
    	/**
    	 * head is the text before the first dot or bracket, and index is the digits of an optional
    	 * [n] right after it. tail is everything after the next dot, so "servers[0].host" gives
    	 * servers, 0 and host.
    	 */
    	public static final Pattern headTailPattern = Pattern.compile("(?<head>[^.\\[]*)(\\[(?<index>[0-9]+)\\])?(\\.(?<tail>.*))?");
    	
    	public JsonizerObject get(String k) {
    		JsonizerObject result = null;
    		
    		Matcher m = headTailPattern.matcher(k);
    		if(m.matches()) {
    			String head = m.group("head");
    			String index = m.group("index");
    			String tail = m.group("tail");
    			
    			logger.trace(head+"|"+index+"|"+tail);
    			
				result = super.get(head);

    			// A missing child's type depends on what follows it. It becomes a list when an
    			// index follows, an object when only a tail follows, and a leaf when nothing does.
    			// An existing child is reused whatever its type.
    			if(result==null) {
    				if(index==null) {
	    				if(tail==null) {
		    				result = new JsonizerValue();    					
	    				}
	    				else {
	    					result = new JsonizerObject();
	    				}
    				}
    				else {
    					result = new JsonizerList();
    				}

    				logger.debug("result class: {}", result.getClass().getSimpleName());
					super.put(head, result);    				
    			}
    			
    			// The index becomes the next path step. "servers[0].host" continues as
    			// get("0.host") on the list, whose entries are keyed by index text.
    			if(index != null) {
    				tail = index + (tail!=null ? "." + tail : "");
    			}
    			
    			if(tail!=null) {
	    			result = result.get(tail);
    			}
    		}
    		else {
    			// Null is returned here, for example for "a[x]", where the brackets do not hold
    			// digits.
    			logger.error("headTailPattern failed to match: {}", k);
    		}
        
	    	return result;
    	}
    	
    	/**
    	 * Emits "key": child pairs with keys in CollectionUtils.sort order. Key text is not
    	 * escaped.
    	 */
    	public String toString() {
        	StringBuffer sb = new StringBuffer();
        	sb.append("{");
        	sb.append(StringUtils.join(
					CollectionUtils.transform(CollectionUtils.sort(new ArrayList<String>(keySet())), new Transformer() {
								@Override
								public Object transform(Object o) {
									return "\"" + o+"\": "+get(o);
								}
							}), ","));
        	sb.append("}");
        	return sb.toString();
    	}
    }
    
    private static class JsonizerList extends JsonizerObject {
    	/**
    	 * Emits only the children, in the order CollectionUtils.sort gives their index strings.
    	 * Missing indices leave no placeholder.
    	 */
    	public String toString() {
        	StringBuffer sb = new StringBuffer();
        	sb.append("[");
        	sb.append(StringUtils.join(
					CollectionUtils.transform(CollectionUtils.sort(new ArrayList<String>(keySet())), new Transformer() {
								@Override
								public Object transform(Object o) {
									return get(o);
								}
							}), ","));
        	sb.append("]");
        	return sb.toString();
    	}
    }
    
    private static final Map<String, PropertiesConfiguration> cache  = new HashMap<>();

}
