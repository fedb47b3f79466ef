/*
 * Wraps a class-path URL as a Jetty URLResource. It reports existence by actually connecting, and
 * addPath builds another ClassPathResource from the canonicalised, encoded child path appended to
 * this URL.
 */
package org.eclipse.jetty.server;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jetty.util.URIUtil;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.URLResource;
import org.eclipse.jetty.util.thread.AutoLock;

public class ClassPathResource extends URLResource
{
    
    public ClassPathResource (URL url) throws IOException
    {
        // openConnection only creates the connection object; no connection is made until exists()
        // calls connect.
        super (url, url.openConnection());
    }

    @Override
    public boolean exists()
    {
        try (AutoLock l = _lock.lock())
        {
            if (checkConnection())
            {
                try
                {
                    // A failed connect, for example a missing entry inside a jar, is reported as
                    // non-existence; the lock is held for the whole check.
                    _connection.connect();
                }
                catch (IOException e)
                {
                    return false;
                }
                return true;
            }
            else
                return false;
        }
    }

	@Override
	public Resource addPath(String s) throws IOException, MalformedURLException {

        if (s == null)
            return this;

        String p = URIUtil.canonicalPath(s);
        return new ClassPathResource(new URL(URIUtil.addEncodedPaths(_url.toExternalForm(), URIUtil.encodePath(p))));
	}

}
