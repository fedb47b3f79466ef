package com.ixvovex.armi.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixvovex.armi.ARMI;
import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.api.Api.IAuthenticationService;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** ARMI services hosted by ArmiWebSocketServlet, declared in a web.xml, in Jetty 9.4 on 127.0.0.1. */
@Timeout(60)
class ArmiWebSocketServletTest {

    @Test
    void servesTheObjectsNamedInItsInitParameters() throws Exception {
        Server jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("127.0.0.1");
        jetty.addConnector(connector);
        WebAppContext webapp = new WebAppContext("src/test/webapp", "/");
        webapp.setParentLoaderPriority(true);
        jetty.setHandler(webapp);
        jetty.start();
        WsClientTransport ws = new WsClientTransport();
        ICore client = ARMI.createInstance(ARMI.createDefaultResourceResolver());
        client.registerTransportProtocol(ws);
        try {
            IRemoteObject ro = client.getRemoteObjectRegister("ws://127.0.0.1:" + connector.getLocalPort() + "/armi/")
                    .lookupRemoteObject("API-AuthenticationService-1.0");
            IAuthenticationService auth = IAuthenticationService.Factory.getInstance().create(ro);
            assertEquals("ticket-ann", auth.Login("host", "test", "ann", "secret"));
            assertEquals(1, assertThrows(UserException.class, () -> auth.Login("host", "test", "ann", "guess")).getCode());
        } finally {
            client.shutdown();
            ws.stop();
            jetty.stop();
        }
    }
}
