/*
 * Extends Jetty's ResourceService with a sendData override that passes every argument unchanged to
 * the superclass and returns its result, so responses match the base service.
 */
package org.eclipse.jetty.servlets;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpContent;
import org.eclipse.jetty.server.ResourceService;

public class ResourceServiceEx extends ResourceService
{
    @Override
    public boolean sendData(HttpServletRequest request, HttpServletResponse response, boolean include, HttpContent content, Enumeration<String> reqRanges)
            throws IOException
    {
        return super.sendData(request, response, include, content, reqRanges);
    }
}
