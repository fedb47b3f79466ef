/*
 * Names a class-path entry looked up relative to a reference class with Class.getResource.
 * exists() always reports true, a lookup that finds nothing is treated as a directory, and addPath
 * builds children by appending path segments to the original resource path.
 */
package org.eclipse.jetty.server;

import com.quaneria.base.util.i;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.ReadableByteChannel;

import org.eclipse.jetty.util.resource.Resource;

public class ClassPathResourceFind extends Resource {
    
    /**
     * Computed once, from i.b().getTime(), when the class initialises; BundleResource also uses it
     * as its modification time.
     */
    public static final long STARTUP_TIME=i.b().getTime();
    
    private Class m_ReferenceClass;
    private String m_ResPath;
    private URL m_Url;
    
    
    public ClassPathResourceFind(Class referenceClass,String resPath) throws IOException {
        m_ResPath=resPath;
        m_ReferenceClass=referenceClass;
        // Following Class.getResource, a path without a leading slash resolves against the
        // reference class's package; the result is null when nothing is found.
        m_Url=m_ReferenceClass.getResource(resPath);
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
        return true;
    }

    @Override
    public boolean isDirectory() {
        // An unresolved lookup counts as a directory, so a base path that names a folder can still
        // take addPath calls.
        if (m_Url==null) return true;
        return false;
    }

    @Override
    public long lastModified() {
        return STARTUP_TIME;
    }

    @Override
    public long length() {
        return -1l;
    }

    @Override
    public File getFile() throws IOException {
        return null;
    }

    @Override
    public String getName() {
        return m_ResPath;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Requires a resolved URL; m_Url is null when the lookup found nothing.
        return m_Url.openStream();
    }

    @Override
    public ReadableByteChannel getReadableByteChannel() throws IOException 
    {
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

    @Override
    public String[] list() {
        
        return null;
    }

    @Override
    public Resource addPath(String path) throws IOException, MalformedURLException {
    	

        // Example: resource path "/web" with addPath("css/a.css") becomes "/web/css/a.css". A
        // resource path ending in "/" gives a double slash, for example "/web//a.css".
        if (!path.startsWith("/")) {
            path="/"+path;
        }
        return new ClassPathResourceFind(m_ReferenceClass, m_ResPath+path);
    }

    @Override
    public URI getURI() {
    	
    		try {
    			return m_Url.toURI();
    		} catch (URISyntaxException e) {
    			return null;
    		}
    }

}
