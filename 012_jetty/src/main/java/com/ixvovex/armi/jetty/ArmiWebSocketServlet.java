package com.ixvovex.armi.jetty;

import com.ixvovex.armi.ARMI;
import com.ixvovex.armi.IConnectionService;
import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IResolveResult;
import com.ixvovex.armi.IResourceResolver;
import com.ixvovex.armi.ISkeletonObject;
import com.ixvovex.commons.net.UriEncodingUtils;
import com.ixvovex.net4j.IChannel;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * This is a servlet that provides The WebSocket Transport Protocol used in ARMI.
 * <br/>
 * Each init parameter of the servlet maps a registrar name to the class of a
 * service object, which is instantiated, activated and registered under that name:
 * <code><pre>
  &lt;init-param&gt;
    &lt;param-name&gt;/&lt;/param-name&gt;
    &lt;param-value&gt;com.myserver.bar.FooService&lt;/param-value&gt;
  &lt;/init-param&gt;
 * </pre></code> 
 */
public class ArmiWebSocketServlet extends WebSocketServlet {

    public static final int SC_INTERNAL_SERVER_ERROR = 500;
    private static Logger logger = LoggerFactory.getLogger(ArmiWebSocketServlet.class);
    // ARMI core instance
    private ICore armiCore;
    // WS transport
    private WebSocketTransportProtocol transportProtocol;
    // TODO: maybe there can be several connection services (i.e. jetty connectors)
    // but for the moment only one.
    private IConnectionService connectionService;

    /***
     * Plain HTTP GET requests are forwarded to the container's default servlet.
     * 
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException 
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Any GET that reaches doGet is handed to the container servlet named "default"; a
        // container without a servlet of that name makes this call fail.
        getServletContext().getNamedDispatcher("default").forward(request, response);
    }

    @Override
    public void configure(WebSocketServletFactory wssf) {
        // configure runs from super.init(), so init must have created the transport protocol and
        // started its channel server before this; otherwise getChannelServer() is still null here.
        wssf.setCreator(this.transportProtocol.getChannelServer());
        wssf.register(WebSocketChannel.class);
    }

    /***
     * Creates the ARMI core, registers the WS transport, starts listening and
     * registers the configured service objects.
     * 
     * @throws ServletException 
     */
    @Override
    public void init() throws ServletException {
        armiCore = createARMICore();
        this.transportProtocol = new WebSocketTransportProtocol();
        armiCore.registerTransportProtocol(transportProtocol);
        // start listen ConnectionService
        connectionService = armiCore.startListenService("ws:///");
        // register service objects in registrar :
        registerObjects();
        // Called last because the WebSocket factory setup reads the channel server created above.
        super.init();
    }

    /**
     * THis is a resource handler chain implementation.
     */
    protected static abstract class AbstractWebSocketChannelResourceResolver implements IResourceResolver {

        protected final IResourceResolver resolver;

        public AbstractWebSocketChannelResourceResolver(IResourceResolver resolver) {
            this.resolver = resolver;
        }

        /**
         * Final dispatcher: only WebSocketChannel instances reach subclasses; any other channel
         * kind is rejected with 500 rather than passed down the chain.
         */
        @Override
        public final void onResolve(
                ICore core,
                IChannel channel,
                String strResource,
                List<String> vectorEncoding,
                IResolveResult resolveResult) {
            if (channel instanceof WebSocketChannel) {
                onResolve(core, (WebSocketChannel) channel, strResource, vectorEncoding, resolveResult);
            } else {
                logger.error("onResolve() => {} - {}", SC_INTERNAL_SERVER_ERROR, "Internal server error.");
                resolveResult.reject(channel, SC_INTERNAL_SERVER_ERROR, "Internal server error.");
            }
        }

        public abstract void onResolve(
                ICore core,
                WebSocketChannel channel,
                String strResource,
                List<String> vectorEncoding,
                IResolveResult resolveResult);
    }

    /**
     * This resolver is intended to provide requests path for websocket channels.
     * If the resource is <code>'/?request.getPathInfo()'</code>, the request path
     * of the channel is used as resource; otherwise the resource is passed on unchanged.
     */
    protected final static class RequestPathResourceResolver extends AbstractWebSocketChannelResourceResolver {

        public RequestPathResourceResolver(IResourceResolver resolver) {
            super(resolver);
        }

        @Override
        public final void onResolve(
                ICore core,
                WebSocketChannel channel,
                String strResource,
                List<String> vectorEncoding,
                IResolveResult resolveResult) {
            // if map done using armi:url='/?request.getPathInfo()'
            // then path shall be used to lookup the real service object name.
            // It is a PATH: something like 'session_id/ui/control/view' or even
            // a complete URI: "http://localhost:8082/app_id/ui/control/view"
            if ("/?request.getPathInfo()".equals(strResource)) {
                // Only the exact resource string '/?request.getPathInfo()' triggers this lookup;
                // every other string is handed on unchanged.
                try {
                    // One trailing slash is dropped before encoding, e.g. "app_id/ui/view/"
                    // becomes "app_id/ui/view".
                    String strPathInfo = channel.getRequestPath().replaceFirst("/$", "");
                    // convert it to URI line encoding the path:
                    strPathInfo = UriEncodingUtils.encodeURI(strPathInfo);

                    resolver.onResolve(
                            core,
                            channel,
                            strPathInfo,
                            vectorEncoding,
                            resolveResult);
                } catch (URISyntaxException ex) {
                    logger.error("", ex);
                    // An unencodable path rejects the connection with 400 and the next resolver is
                    // never called.
                    resolveResult.reject(channel, HttpServletResponse.SC_BAD_REQUEST,
                            "Bad request: '" + strResource + "': "
                            + "URISyntaxException: '" + ex);
                }

            } else {
                // resolve service name or object name resolution
                resolver.onResolve(
                        core,
                        channel,
                        strResource,
                        vectorEncoding,
                        resolveResult);
            }

        }
    }

    /**
     * Appends the cookies of the websocket request as URI parameters to a
     * non-empty resource before passing it on.
     */
    public static class CookiesAsUriParamsResourceResolver extends AbstractWebSocketChannelResourceResolver {

        public CookiesAsUriParamsResourceResolver(IResourceResolver resolver) {
            super(resolver);
        }

        /**
         * Produces "?n1=v1&n2=v2&" with names and values URI-component encoded and a trailing '&'
         * left in place; no cookies gives "".
         */
        protected String toUriParamsSuffix(List<Cookie> cookies) {
            StringBuilder uriParamsSuffix = new StringBuilder();

            logger.debug("cookies: " + cookies);
            if (!cookies.isEmpty()) {
                uriParamsSuffix.append("?");
                for (Cookie cookie : cookies) {
                    uriParamsSuffix
                            .append(UriEncodingUtils.encodeURIComponent(cookie.getName()))
                            .append("=")
                            .append(UriEncodingUtils.encodeURIComponent(cookie.getValue()))
                            .append("&");
                }
            }
            return uriParamsSuffix.toString();
        }

        @Override
        public final void onResolve(
                ICore core,
                WebSocketChannel channel,
                String strResource,
                List<String> vectorEncoding,
                IResolveResult resolveResult) {
            // An empty resource gets no cookie suffix, so it is never turned into a bare query
            // string.
            if (!strResource.isEmpty()) {
                String cookiesAsUriParamsSuffix = toUriParamsSuffix(channel.getRequestCookies());
                resolver.onResolve(core, channel, strResource + cookiesAsUriParamsSuffix,
                        vectorEncoding,
                        resolveResult);
            } else {
                resolver.onResolve(core, channel, strResource,
                        vectorEncoding,
                        resolveResult);
            }
        }
    }

    /**
     * The chain built here has no cookie resolver: the path resolver forwards to a last resolver
     * that accepts every connection with the encodings offered.
     */
    protected ICore createARMICore() {

        logger.trace("createARMICore");
        return ARMI.createInstance(
                new RequestPathResourceResolver(
                new IResourceResolver() {

                    @Override
                    public void onResolve(ICore core, IChannel channel, String strResource,
                            List<String> vectorEncoding,
                            IResolveResult resolveResult) {
                        // final acceptance of connection.
                        resolveResult.accept(channel, vectorEncoding);
                    }
                }));
    }

    /**
     * Each init parameter name is a registrar name and its value a class name; a class that cannot
     * be loaded or instantiated is logged and skipped, and the remaining parameters are still
     * registered. A class that is not an ISkeletonObject makes the cast throw, and that is not
     * caught here.
     */
    protected void registerObjects() {
        Enumeration e = getInitParameterNames();
        while (e.hasMoreElements()) {
            try {
                String name = (String) e.nextElement();

                ISkeletonObject object = (ISkeletonObject) Class.forName(
                        getInitParameter(name)).newInstance();
                armiCore.activate(object);
                logger.debug("registering object in registrar: '" + name + "' "
                        + "[localObjectId=" + object.getLocalObjectId() + "]");
                armiCore.getObjectRegistrar().registerObject(name, object);
            } catch (InstantiationException ex) {
                logger.error("", ex);
            } catch (IllegalAccessException ex) {
                logger.error("", ex);
            } catch (ClassNotFoundException ex) {
                logger.error("", ex);
            }
        }
    }

    /**
     * Objects are unregistered before the listen service is closed and the core shut down, so they
     * are deactivated while the core still runs.
     */
    @Override
    public void destroy() {
        logger.trace("destroy()");
        unregisterObjects();
        connectionService.close();
        armiCore.shutdown();
        super.destroy();
    }

    /***
     * This method does deactivate and unregister the registered objects.
     */
    protected void unregisterObjects() {

        Enumeration e = getInitParameterNames();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            logger.debug("unregistering object from registrar: '" + name + "'");
            armiCore.deactivate((ISkeletonObject) armiCore.getObjectRegistrar().lookupObject(name));
            armiCore.getObjectRegistrar().unregisterObject(name);
        }
    }
}
