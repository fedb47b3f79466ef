/*
 * Extends Jetty's web-app class loader so that resources and class-path URLs that come from an
 * OSGi bundle are handed out as local file URLs where possible. getResource falls back to the
 * bundle's own entries, and getResources and getURLs pass each URL through mapUrl. mapUrl prefers
 * an existing file found by mapFile, then a resolved URL that can be opened, then the URL it was
 * given. loadClass retries a name with its "bin." prefix removed, and addJars adds the entries of
 * a directory in sorted order.
 */
package org.eclipse.jetty.server;

import com.quaneria.base.util.n;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppClassLoader;
import org.osgi.framework.Bundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundleAwareWebAppClassLoader extends WebAppClassLoader {

    private static final Logger LOG = LoggerFactory.getLogger(BundleAwareWebAppClassLoader.class);
    
    /**
     * May be null; then getResource skips the bundle fallback.
     */
    private Bundle m_Bundle=null;
        
    public BundleAwareWebAppClassLoader(Bundle bundle, ClassLoader parent,
            Context context) throws IOException
    {
        super(parent, context);
        m_Bundle=bundle;
    }

    public URL getResource(String name) {
        
        URL result = super.getResource(name);
        
        // The normal web-app lookup wins; the bundle is searched only when that finds nothing,
        // through getEntry, which looks inside the bundle itself and not through its class loader.
        if (result == null) {
            if (m_Bundle != null) {
                URL bundleResource = m_Bundle.getEntry(name);
                if (bundleResource != null) {
                    result = mapUrl(bundleResource);
                }
            }
        }
        
        return result;
     }
    
    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
    
     Enumeration<URL> systemResources = super.getResources(name);
     // A null or empty enumeration is passed back unchanged.
     if (systemResources == null || !systemResources.hasMoreElements()) {
         return systemResources;
     }

     // LinkedHashSet keeps the order in which URLs were found and drops duplicates, for example
     // two URLs that map to the same file.
     Set<URL> result = new LinkedHashSet<URL>(4);
      
     while (systemResources.hasMoreElements()) {
         URL anURL = systemResources.nextElement();
         
         if (anURL != null) {            
             anURL = mapUrl(anURL);
             if (anURL != null) {                 
                 result.add(anURL);
             }
         }
     }
     
    
     if (result.size() > 0) {         
         return Collections.enumeration(result);
     }
     
     return systemResources;
 }
    
    public URL[] getURLs() {
        
        URL[] result = super.getURLs();
        
        if (result != null && result.length > 0) {
            
            // Each entry is replaced by its mapped URL at the same position, so the array keeps
            // its length and order.
            List list = new ArrayList(result.length);
            
            for (URL anEntry : result) {
                
                anEntry = mapUrl(anEntry);
                list.add(anEntry);
            }
            
            return (URL[])list.toArray(new URL[0]);
        }
        
        return result;
    }
    
    /**
     * Tries the cheaper file mapping first, then FileLocator.resolve with a readability check. Any
     * exception in either step falls back to the URL passed in, so a non-null argument never
     * yields null.
     */
    private URL mapUrl(URL anURL) {
    	
    	try {

            File file=mapFile(m_Bundle,anURL);
            if (file!=null) {
                return file.toURI().toURL();
            }
            
            URL fileUrl = FileLocator.resolve(anURL);
            if (fileUrl == null) {
                return anURL;
            }
            
            InputStream io = null;
            
            try {
            
                // Opening the stream only checks that the resolved URL can be read; the stream is
                // passed to n.a in the finally block whether or not this succeeded.
                io = fileUrl.openStream();
            
                return fileUrl;
                
            } catch (Exception ef) {
                // not readable, keep the original URL
            } finally {
                n.a(io);
            }

    	} catch (Exception e) {
            // not resolvable, keep the original URL
    	}
    	
    	return anURL;
    }
    
    /**
     * Returns null when resolving fails, when the resolved URL is not a file-system URI (Paths.get
     * throws and the exception is caught), or when the file does not exist.
     */
    public static File mapFile(Bundle bundle,URL anURL) {
    	
    	try {
    	
            URL fileUrl = FileLocator.resolve(anURL);
            if (fileUrl == null) {
                return null;
            }

            File file=null;

            file=Paths.get(fileUrl.toURI()).toFile();
            if (file==null) return null;
            if (file.exists()==false) return null;
                
            return file;
    	} catch (Exception e) {
    		return null;
    	}
    }
    
    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
       
        // A ClassNotFoundException is rethrown as it is; only a NoClassDefFoundError triggers the
        // retry. For example, "bin.com.x.Foo" is retried as "com.x.Foo", because substring(4)
        // drops the four characters "bin.".
        try {
            return super.loadClass(name);
        } catch (ClassNotFoundException e) {
            throw e;
        } catch (NoClassDefFoundError e) {

            //If any class starts with bin., try to load it without bin. 
            if (name.startsWith("bin.")) {
            	
                return super.loadClass(name.substring(4));
            }
            
            throw e;
        }
    }
    
    /**
     * Does nothing unless lib exists and is a directory. Names are sorted, so URLs are added in
     * alphabetical order, which fixes the class-path search order. An entry that fails is logged
     * and skipped, so the others are still added.
     */
    public void addJars (Resource lib)
    {
        if (lib.exists() && lib.isDirectory())
        {
            String[] files=lib.list();
            if (files!=null)
            {
                Arrays.sort(files);
                for (String file : files)
                {
                    try
                    {
                        Resource entry=lib.addPath(file);
                        this.addURL(entry.getURI().toURL());
                    }
                    catch (Exception ex)
                    {
                        LOG.warn("addJar:",ex);
                    }
                }   
            }
        }

    }    
    
    
}
