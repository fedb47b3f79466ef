/*
 * Runs an embedded Jetty server that receives the login callback and turns its code into tokens
 * for the window that opened the login page. startServer binds one connector to the host and port
 * from Endpoints and mounts a context at CONTEXT_PATH whose handler is a fresh JettyServer
 * instance. handle reads the request body, passes it to
 * AuthenticationUtils.swapAuthenticationCode, and answers with a small HTML page that posts the
 * token JSON to the opener and closes itself, or with a failure message. The running Server sits
 * in a static field that startServer sets and stopServer reads, so stopServer does nothing until
 * startServer has run.
 */
package com.zalrilio.tb.authentication.login;

import com.zalrilio.tb.authentication.login.endpoints.Endpoints;
import com.zalrilio.tb.authentication.utils.AuthenticationUtils;
import com.zalrilio.tb.utils.LoggerUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.minidev.json.JSONObject;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;

public class JettyServer extends AbstractHandler {

	private static Server server = null;

	public static void startServer() {
		
		LoggerUtils.getInstance().log(Level.INFO , "JettyServer:startServer() init");

		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		// parseInt runs before the try block, so a non-numeric PORT_NO throws
		// NumberFormatException straight out of startServer without being logged.
		connector.setPort(Integer.parseInt(Endpoints.PORT_NO));
		connector.setHost(Endpoints.HOST);
		server.setConnectors(new Connector[] { connector });

		ContextHandler context = new ContextHandler();
		context.setContextPath(Endpoints.CONTEXT_PATH);
		context.setHandler(new JettyServer());
		// Without this, Jetty answers a request for the bare context path with a redirect to the
		// path plus a trailing slash, and the callback body would not reach handle.
		context.setAllowNullPathInfo(true);
		
		server.setHandler(context);

		try {
			server.start();
			LoggerUtils.getInstance().log(Level.INFO , "JettyServer:startServer() started successfully end");
		} catch (Exception e) {
			LoggerUtils.getInstance().log(Level.SEVERE , "JettyServer::startServer() exception:" + e);
			// The checked start failure is rethrown unchecked, so callers need no throws clause
			// but still see that the server did not start.
			throw new IllegalStateException("JettyServer could not be started", e);
		}
	}
	
	public static void stopServer() {
		
		if(server != null ) {
			try {
				// The context handler is stopped before the server; any exception from either step
				// is only logged, so callers cannot tell whether shutdown finished.
				server.getHandler().stop();
				server.stop();
				LoggerUtils.getInstance().log(Level.SEVERE , "JettyServer::stopServer() stopped successfully ");
			} catch (Exception e) {
				LoggerUtils.getInstance().log(Level.SEVERE, "JettyServer::stopServer() exception: " + e);
			}
		}
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		
		String jsonContent = "";
		String readline = "";

		response.setContentType("text/html;charset=utf-8");
		// Status 200 is set before any work, so the failure and error pages below are also sent
		// with 200.
		response.setStatus(HttpServletResponse.SC_OK);

		BufferedReader reader = request.getReader();

		request.getParameterMap();

		// Lines are joined with no separator, so line breaks in the body are dropped; the joined
		// text goes unchanged into the token request form.
		while ((readline = reader.readLine()) != null) {
			
			jsonContent += readline;
		}

		// Marking the request handled stops Jetty from passing it to any later handler.
		baseRequest.setHandled(true);
		JSONObject jsonObject = new JSONObject();
				
		try {
			jsonObject = AuthenticationUtils.swapAuthenticationCode(jsonContent);
			
			// swapAuthenticationCode returns an empty object whenever the exchange or parse fails,
			// so size zero is the failure signal.
			if(jsonObject.size()>0) {
				// The target is the callback's own URL, of which the browser takes the origin: no other site gets the tokens.
				response.getWriter().println("<script>\r\n" + 
						"	 window.opener.postMessage("+ jsonObject.toString() +", \""+ Endpoints.REDIRECT_URI +"\");\r\n" + 
						"	 window.close();	\r\n" +
						"</script> ");
			}else {
				
				response.getWriter().println("Login failed. Kindly close the window and re-try logging!");
			}
			
		} catch (Exception e) {
			LoggerUtils.getInstance().log(Level.SEVERE , "JettyServer: Exception while parsing response: " + e);
			response.getWriter().println("Error while parsing responose");
		}
		 
	}
}
