/*
 * Loads Apache Commons PropertiesConfiguration objects by name. The library's own lookup of the
 * bare name is tried first, then each directory in a comma-separated search list. The two-argument
 * lookup stores results in a static map keyed by the requested name. Later calls with that name
 * therefore return the same object, whatever search paths they pass.
 */
package com.ixvovex.commons.configuration;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationManager {

    private static Logger logger = LoggerFactory.getLogger(ConfigurationManager.class);
	
	
	/**
	 * Reads the shared cache but never adds to it. On a miss, an existing file is loaded afresh
	 * each time, and a missing file gives null rather than an exception, so the search loop below
	 * can move to the next candidate.
	 */
	public static PropertiesConfiguration getConfiguration(String configFilename) throws ConfigurationException, FileNotFoundException, MalformedURLException {
        PropertiesConfiguration config = cache.get(configFilename);
        if (config==null) {
	        File file = new File(configFilename);
	
	        if (file.exists()) {
	            config = new PropertiesConfiguration(file.toURI().toURL());
	        }
        }
        
	    return config;
	}
	
	public static PropertiesConfiguration getConfiguration(String configFileName, String searchPaths) throws org.apache.commons.configuration.ConfigurationException, MalformedURLException, FileNotFoundException {
	    //At first check if we already have this Configuration...
	    PropertiesConfiguration config = cache.get(configFileName);
	    if (config != null) {
	        return config;
	    }
	
	    //Second: WebApps reside in classPath! First Try of loading the local classpath
	    try {
	        config = new PropertiesConfiguration(configFileName);
            logger.debug("Loading configuration file using class path");
	    } catch (ConfigurationException e) {
	    	// Reached only when the library lookup throws. Candidates are tried in search-path
	    	// order, and the first existing file wins.
	    	for (File file : toFileList(configFileName, searchPaths)) {
	    		config = getConfiguration(file.getAbsolutePath());
	    		if(config!=null) {
	    			break;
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
	
	//assuming fileName and dir are strings.  -- note File.separator for files and File.pathSeparator for paths
	private static List<File> toFileList(String configFileName, String searchPaths) {
	    List<File> fileList = new ArrayList<>();
	    if (searchPaths != null) {
	    	for (String path : searchPaths.split(",")) {
		    	File file;
		    	try {
		    		// new File(URI) accepts only absolute file URIs. For "file:/etc/app" the URI
		    		// form is used. A plain "/etc/app" parses as a URI with no scheme, which File
		    		// rejects with IllegalArgumentException, so the catch builds the File from the
		    		// string instead.
		    		file = new File(new URI(path + File.separator + configFileName));		    		
		    	}
		    	catch(Exception ex) {
		    		file = new File(path + File.separator + configFileName);
		    	}
		
		        fileList.add(file);
		    } 
	    }
	    logger.trace("toFileList({}, {}) -> {}", configFileName, searchPaths, fileList);
	    
	    return fileList;
	}
	
	private static final Map<String, PropertiesConfiguration> cache  = new HashMap<>();

}
