/*
 * Serves static content from the class path. Every request that reaches this context handler is
 * passed to an inner ResourceHandler, whose getResource looks the target up on the class path and
 * returns only resources that exist and are not directories, otherwise null.
 */
package org.eclipse.jetty.server;

import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassPathResourceHandler extends ContextHandler {
	
	private ResourceHandler realResourceHandler = null; 
	private Logger m_Log=LoggerFactory.getLogger(ClassPathResourceHandler.class);

	public ClassPathResourceHandler () {
		realResourceHandler = new ResourceHandlerImplementation();
		// addBean ties the inner handler to this handler's lifecycle, so it is started and stopped
		// with it.
		addBean(realResourceHandler);
	}

	@Override
	public void doHandle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		
		realResourceHandler.handle(target, baseRequest, request, response);
	}

	
    private class ResourceHandlerImplementation extends ResourceHandler {

        public Resource getResource(String path)
        {
        	m_Log.debug("getResource(): " + path);
            // this.getClass() is the inner class, so the lookup uses its class loader, and a
            // target starting with "/" is absolute on the class path. Any exception ends in
            // returning null.
            URL url = this.getClass().getResource(path);
            try {
                Resource resource = Resource.newResource(url);
                if (resource != null && resource.exists() && !resource.isDirectory())
                {
                	return resource;
                }
            } catch (Exception e) {
            }
            return null;
        }

    }    
    
}
