/*
 * Forwards each request to one of two servlets named in init parameters: requests whose Upgrade
 * header is websocket go to the WebSocket servlet, and all others go to the HTTP servlet. init
 * fails at once when either name is missing, so service can rely on both being set.
 */
package com.ixvovex.net.webserver;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DispatcherServlet extends HttpServlet {
    private String webSocketServletName;
    private String httpServletName;
    private static Logger logger = LoggerFactory.getLogger(DispatcherServlet.class);

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        webSocketServletName = config.getInitParameter("websocket-servlet-name");
        httpServletName = config.getInitParameter("http-servlet-name");

        if (webSocketServletName == null) throw new ServletException("Missing required init parameter: websocket-servlet-name");
        if (httpServletName == null) throw new ServletException("Missing required init parameter: http-servlet-name");
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.debug("service({}, {})", request, response);
        /*
         * Websockets upgrade handshake:
         *
         * GET /path/ HTTP/1.1
         * Upgrade: websocket
         * Connection: Upgrade
         * Host: example.com
         * Origin: http://example.com
         * Sec-WebSocket-Key: sN9cRrP/n9NdMgdcy2VJFQ==
         */
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            // The header check ignores case, so Upgrade: WebSocket also matches;
            // getNamedDispatcher returns null when no servlet has that name, and this forward then
            // throws NullPointerException at request time rather than at init.
            getServletContext().getNamedDispatcher(webSocketServletName).forward(request, response);
        } else {
            getServletContext().getNamedDispatcher(httpServletName).forward(request, response);
        }
    }
}
