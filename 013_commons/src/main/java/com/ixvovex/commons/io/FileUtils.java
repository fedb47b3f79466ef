/*
 * Offers a recursive file search that maps every existing path through a caller-supplied function
 * into an immutable set. It also expands a comma-separated search-path string into candidate files
 * for a given name, replacing home-directory and war-location placeholders first.
 */
package com.ixvovex.commons.io;

import com.ixvovex.commons.option.OptionUtils;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {

    private static Logger logger = LoggerFactory.getLogger(FileUtils.class);
	
    public static ImmutableSet<String> find(String path) {
    	return find(path, new Function<File, String>() {
			@Override
			public String apply(File file) {
				return file.getAbsolutePath();
			}});
    }
	
    public static <T> ImmutableSet<T> find(String path, Function<File, T> mapping) {
    	Set<T> paths = new HashSet<T>();
    	find(path, mapping, paths);
    	return ImmutableSet.copyOf(paths);
    }
    
    /**
     * The path itself is added if it exists and its mapping is non-null. Then every listed child
     * is searched depth-first, so a directory and all its descendants are mapped, and the Set
     * drops duplicate results.
     */
    private static <T> void find(String path, Function<File, T> mapping, Set<T> result) {
    	File file = new File(path);
    	
    	if(file.exists()) {
    		T mappingResult = mapping.apply(file);
    		if(mappingResult != null) {
    			result.add(mappingResult); 
    		}
    	}
    		
    	if(file.isDirectory()) {
    		File[] subs = file.listFiles();
    		// listFiles returns null when the directory cannot be read
    		if(subs != null) {
		    	for(File sub : subs) {
		        	find(sub.getAbsolutePath(), mapping, result);
		    	}
    		}
    	}
    }
    
	//assuming fileName and dir are strings.  -- note File.separator for files and File.pathSeparator for paths
	public static List<File> toFileList(String configFileName, String searchPaths) {
		logger.trace("toFileList({}, {})", configFileName, searchPaths);
		
	    List<File> fileList = new ArrayList<File>();
	    if (searchPaths != null) {
	    	for (String path : searchPaths.split(",")) {
	    		// Every "~" in the entry becomes user.home, not just a leading one.
	    		// quoteReplacement keeps any $ or \ in the home path literal.
	    		path = path.replaceAll("~", Matcher.quoteReplacement(System.getProperty("user.home", "")));
	    		// The war-location placeholder becomes the parent directory of that system
	    		// property's path. An empty string is passed as the fallback for when the property
	    		// is unset and getParent returns null.
	    		path = path.replaceAll("\\$\\{com.xlson.standalonewar.warLocation\\}", Matcher.quoteReplacement(OptionUtils.orElse(new File(System.getProperty("com.xlson.standalonewar.warLocation", "")).getParent(), "")));
		    	File file;
		    	try {
		    		file = new File(new URI(path + File.separator + configFileName));		    		
		    	}
		    	catch(Exception ex) {
		    		file = new File(path + File.separator + configFileName);
		    	}
		
		        fileList.add(file);
		    } 
	    }
	    return fileList;
	}
}
