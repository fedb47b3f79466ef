/*
 * Servlet filter that parses the request's User-Agent header with the shared cached parser and
 * stores the result as a request attribute under UserAgentDetector.ATTR_USER_AGENT, so later code
 * such as UserAgentDetector.isMobile can read it without parsing again. Parsing is skipped when
 * the attribute is already set or the header is missing or empty, and the request is passed on
 * whenever a chain is given.
 */
package org.eclipse.jetty.servlets;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import net.sf.uadetector.ReadableUserAgent;

public class FilterUserAgentType implements Filter
{
    public FilterUserAgentType()
    {
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
    {
        // An existing attribute means an earlier pass already parsed this request, so applying the
        // filter twice costs nothing extra.
        if (request.getAttribute(UserAgentDetector.ATTR_USER_AGENT) == null)
        {
            HttpServletRequest httpRequest = (HttpServletRequest)request;
            String header = httpRequest.getHeader("User-Agent");
            if (header == null || header.length() == 0)
            {
                // A missing or empty header skips parsing and passes the request on down the chain.
                if (chain != null)
                {
                    chain.doFilter(request, response);
                }
                return;
            }
            ReadableUserAgent ua = UserAgentDetector.PARSER.parse(header);
            // A null result leaves the attribute unset, so a later pass will try parsing again.
            if (ua != null)
            {
                httpRequest.setAttribute(UserAgentDetector.ATTR_USER_AGENT, ua);
            }
        }
        if (chain != null)
        {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void destroy()
    {
    }
}
