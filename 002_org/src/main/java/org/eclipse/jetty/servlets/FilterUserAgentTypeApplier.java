/*
 * Jetty handler that wraps another handler and runs the shared user-agent filter before each
 * request it forwards. Every lifecycle, server and listener call goes straight to the wrapped
 * handler, so this wrapper keeps no state of its own beyond the two references.
 */
package org.eclipse.jetty.servlets;

import java.io.IOException;
import java.util.EventListener;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;

public class FilterUserAgentTypeApplier implements Handler
{
    /**
     * Every method dereferences this, so a null constructor argument fails on the first call.
     */
    private Handler m_Handler;
    private FilterUserAgentType m_Filter;

    public FilterUserAgentTypeApplier(Handler handler)
    {
        m_Handler = handler;
        // The shared static filter is used without calling init, which is empty there, so no setup
        // is skipped.
        m_Filter = UserAgentDetector.FILTER; 
    }

    @Override
    public void start() throws Exception
    {
        m_Handler.start();
    }

    @Override
    public void stop() throws Exception
    {
        m_Handler.stop();
    }

    @Override
    public boolean isRunning()
    {
        return m_Handler.isRunning();
    }

    @Override
    public boolean isStarted()
    {
        return m_Handler.isStarted();
    }

    @Override
    public boolean isStarting()
    {
        return m_Handler.isStarting();
    }

    @Override
    public boolean isStopping()
    {
        return m_Handler.isStopping();
    }

    @Override
    public boolean isStopped()
    {
        return m_Handler.isStopped();
    }

    @Override
    public boolean isFailed()
    {
        return m_Handler.isFailed();
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        // The null chain stops the filter from forwarding, so the wrapped handler runs exactly
        // once on the next line. The order matters: the attribute must be set before the wrapped
        // handler reads it.
        m_Filter.doFilter(request, response, null);
        m_Handler.handle(target, baseRequest, request, response);
    }

    @Override
    public void setServer(Server server)
    {
        m_Handler.setServer(server);
    }

    @Override
    public Server getServer()
    {
        return m_Handler.getServer();
    }

    @Override
    public void destroy()
    {
        m_Handler.destroy();
    }

    @Override
    public boolean addEventListener(EventListener listener)
    {
        return m_Handler.addEventListener(listener);
    }

    @Override
    public boolean removeEventListener(EventListener listener)
    {
        return m_Handler.removeEventListener(listener);
    }
}
