/*
 * Presents paths inside an OSGi bundle as a Jetty Resource. Each instance holds a bundle and a
 * base path; existence, streams and URIs come from Bundle.getEntry on that path, and listings come
 * from getEntryPaths. addPath builds child instances and caches those that exist. When an entry
 * maps to a file on disk, resourceToFile finds it through BundleAwareWebAppClassLoader.mapFile and
 * keeps it for length, getFile and toString. Delete and rename return false, and the modification
 * time is the fixed ClassPathResourceFind.STARTUP_TIME.
 */
package org.eclipse.jetty.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jetty.util.resource.Resource;
import org.osgi.framework.Bundle;

public class BundleResource extends Resource {

    private Bundle m_Bundle;
    private String m_BasePath;
    private boolean m_Directory;
    private String m_Name;
    /**
     * Created up front for directories and on demand by addPath otherwise; reads and writes in
     * addPath happen while holding the lock on this.
     */
    private HashMap<String,BundleResource> m_Children;
    /**
     * Set by the first list() call and never refreshed, so later changes to the bundle's entries
     * are not seen.
     */
    private String[] m_ItemsCached;
    /**
     * Kept once a file is found; a lookup that finds nothing is repeated on every call.
     */
    private File m_File;
    
    /**
     * Represents the bundle root as a directory.
     */
    public BundleResource(Bundle bundle) {
        this(bundle,"/",true);
    }
    
    public BundleResource(Bundle bundle,String basePath,boolean directory) {
        
        m_Bundle=bundle;
        m_BasePath=basePath;
        m_Directory=directory;
        
        // the trailing slash is only dropped for the name, the base path keeps it
        if (basePath.endsWith("/")) {
            basePath=basePath.substring(0,basePath.length()-1);
        }
        if (m_Directory) {
            m_Children=new HashMap<String,BundleResource>(8);
        }
        
        // Examples: "/web/css/" is trimmed to "/web/css", its last slash is at index 4, and the
        // name is "css". "/" is trimmed to "", lastIndexOf gives -1, and the name is "". "/lib"
        // has its only slash at index 0, so the whole "/lib" becomes the name.
        int lastSlashIndex=basePath.lastIndexOf('/');
        if (lastSlashIndex>0) {
            m_Name=basePath.substring(lastSlashIndex+1);
        } else {
            m_Name=basePath;
        }
        
    }
    
    @Override
    public boolean isContainedIn(Resource resource) throws MalformedURLException {
        return false;
    }

    @Override
    public void close() {
    }

    @Override
    public boolean exists() {
        if (m_Bundle.getEntry(m_BasePath)!=null) return true;
        return false;
    }

    @Override
    public boolean isDirectory() {
        return m_Directory;
    }

    @Override
    public long lastModified() {
        // The same constant for every instance, fixed when ClassPathResourceFind initialises.
        return ClassPathResourceFind.STARTUP_TIME;
    }

    @Override
    public long length() {
        // Gives -1 when the entry does not map to a file on disk.
        File file=resourceToFile();
        if (file!=null) return file.length();
        return -1L;
    }

    @Override
    public URI getURI() {
        
        // When the entry is missing, falls back to the bundle's root resource, which is looked up
        // through the bundle's class loader rather than its entries.
        URL directUrl=m_Bundle.getEntry(m_BasePath);
        if (directUrl==null) {
            directUrl=m_Bundle.getResource("/");
        }
        try {    
            return directUrl.toURI();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public File getFile() throws IOException {
        
        return resourceToFile();
    }

    @Override
    public String getName() {
        return m_Name;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        
        // Requires an existing entry: getEntry returns null for a missing path, so callers check
        // exists() first.
        return m_Bundle.getEntry(m_BasePath).openStream();
    }

    @Override
    public ReadableByteChannel getReadableByteChannel() throws IOException {
        return null;
    }

    @Override
    public boolean delete() throws SecurityException {
        return false;
    }

    @Override
    public boolean renameTo(Resource dest) throws SecurityException {
        return false;
    }

    /**
     * Turns full entry paths into child names, keeping a trailing "/" on directories. For example,
     * entries "web/css/" and "web/index.html" give "css/" and "index.html"; an entry with no
     * slash, such as "x", gives "x". Entries whose last slash is at index 0 are skipped, as are
     * empty names.
     */
    @Override
    public String[] list() {
        
        if (m_ItemsCached!=null) return m_ItemsCached;

        Enumeration<String> resources=m_Bundle.getEntryPaths(m_BasePath);
        
        if (resources!=null && resources.hasMoreElements()) {
        
            List items=new ArrayList(8);
            int slashIndex=0;
            String item=null;
            String slash=null;
            String name=null;
            
            while (resources.hasMoreElements()) {
                slash=null;
                item=resources.nextElement();
                if (item.endsWith("/")) {
                    item=item.substring(0,item.length()-1);
                    slash="/";
                }
                slashIndex=item.lastIndexOf('/');
                // Entries whose only slash is the first character are skipped, as are empty names.
                if (slashIndex==0) continue;
    
                name=item.substring(slashIndex+1);
                if (name.length()==0) continue;
                if (slash!=null) name=name+slash;
                items.add(name);
            }
            if (items.size()>0) {
                m_ItemsCached=(String[])items.toArray(new String[items.size()]);
                return m_ItemsCached;
            }
        }
        
        // An empty listing is also cached, as a zero-length array, so it is not queried again.
        m_ItemsCached=new String[0];
        
        return m_ItemsCached;
    }

    @Override
    public Resource addPath(String path) throws IOException, MalformedURLException {

        // A jar under /lib/ that exists in the bundle gets a resource built on the full path
        // given, not on this resource's base path, and it is not cached.
        if (path.startsWith("/lib/") && path.endsWith(".jar")) {
            if (m_Bundle.getEntry(path)!=null) {
                return new BundleResource(m_Bundle,path,false);
            }
        }
        
        // The leading slash is removed so that the child joins onto the base path, which must end
        // in "/" for the join to work: base "/web/" plus "css/" gives "/web/css/".
        if (path.startsWith("/")) {
            path=path.substring(1);
        }
        
        BundleResource children=null;
        synchronized (this) {
            if (m_Children!=null) children=m_Children.get(path);

            if (children==null) {
                if (m_Children==null) m_Children=new HashMap<String,BundleResource>(1);
                // A path ending in "/" or empty is treated as a directory; the result is cached per
                // path when the entry exists in the bundle.
                children=new BundleResource(m_Bundle,m_BasePath+path,path.endsWith("/") || path.length()==0);
                // Children that do not exist are returned but not cached, so the next call builds
                // them again.
                if (children.exists()) m_Children.put(path,children);
            }
        }
        
        return children;
    }
    
    /**
     * Prefers the absolute file path, then the ASCII form of the URI, then the default Resource
     * text.
     */
    public String toString() {
        File file=resourceToFile();
        if (file!=null) return file.getAbsolutePath();
        URI uri=getURI();
        if (uri!=null) {
            try {
                return uri.toASCIIString();
            } catch (Exception e) {
            }
        }
        return super.toString();
    }
    
    
    /**
     * Resolves the entry to a file on disk and keeps the first hit in m_File.
     */
    private File resourceToFile() {
        
        if (m_File!=null) return m_File;
        
        URL directUrl=m_Bundle.getEntry(m_BasePath);
        
        File file=null;
        if (directUrl!=null) {
            file=BundleAwareWebAppClassLoader.mapFile(m_Bundle,directUrl);
            if (file!=null) {
                m_File=file;
                return m_File;
            }
        }

        return null;
    }//resourceToFile
    
    
}
