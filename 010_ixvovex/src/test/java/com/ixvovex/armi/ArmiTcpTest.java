package com.ixvovex.armi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixvovex.pro.armi.api.Api.AuthenticationServiceSkeleton;
import com.ixvovex.pro.armi.api.Api.IAuthenticationService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Two cores on 127.0.0.1: one hosts a skeleton, the other calls it through the generated stub. */
@Timeout(60)
class ArmiTcpTest {

    static class Authentication extends AuthenticationServiceSkeleton {
        @Override
        public String Login(String dnsName, String environment, String username, String password) throws UserException {
            if ("slow".equals(username)) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
            if (!"secret".equals(password)) {
                throw new UserException(401, "wrong password for " + username);
            }
            return "ticket-" + username + "@" + environment;
        }
    }

    private ICore server;
    private ICore client;
    private String serverUri;

    @BeforeEach
    void start() {
        server = ARMI.createInstance(ARMI.createDefaultResourceResolver());
        serverUri = server.startListenService("tcp://127.0.0.1:0").getLocalURI();
        Authentication authentication = new Authentication();
        server.activate(authentication);
        server.getObjectRegistrar().registerObject("API-AuthenticationService-1.0", authentication);
        IConfig config = ARMI.createStandardConfig();
        config.setInvocationTimeout(300);
        client = ARMI.createInstance(ARMI.createDefaultResourceResolver(), config);
    }

    @AfterEach
    void stop() {
        client.shutdown();
        server.shutdown();
    }

    @Test
    void callsARegisteredObjectAndReceivesItsErrors() throws Exception {
        IRemoteObject ro = client.getRemoteObjectRegister(serverUri).lookupRemoteObject("API-AuthenticationService-1.0");
        IAuthenticationService auth = IAuthenticationService.Factory.getInstance().create(ro);

        assertEquals("ticket-ann@test", auth.Login("host", "test", "ann", "secret"));
        UserException refused = assertThrows(UserException.class, () -> auth.Login("host", "test", "ann", "guess"));
        assertEquals(401, refused.getCode());
        assertEquals("wrong password for ann", refused.getMessage());
        assertThrows(InvalidUseException.class, () -> client.getRemoteObjectRegister(serverUri).lookupRemoteObject("nothing"));
    }

    @Test
    void givesUpOnACallThatTakesLongerThanTheInvocationTimeout() throws Exception {
        IRemoteObject ro = client.getRemoteObjectRegister(serverUri).lookupRemoteObject("API-AuthenticationService-1.0");
        IAuthenticationService auth = IAuthenticationService.Factory.getInstance().create(ro);

        assertThrows(TimeOutException.class, () -> auth.Login("host", "test", "slow", "secret"));
        assertEquals("ticket-ann@test", auth.Login("host", "test", "ann", "secret"));
    }

    @Test
    void followsARedirectToAnotherCore() throws Exception {
        try (ServerSocket redirector = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread answer = new Thread(() -> {
                try (Socket socket = redirector.accept()) {
                    socket.getInputStream().read(new byte[512]);
                    socket.getOutputStream().write(("{\"armi\":\"1.5\",\"redirect\":\"" + serverUri + "\"}")
                            .getBytes(StandardCharsets.UTF_8));
                    socket.getInputStream().read();
                } catch (IOException ignored) {
                    // the client closes the redirected channel
                }
            });
            answer.start();
            IRemoteObject ro = client.getRemoteObjectRegister("tcp://127.0.0.1:" + redirector.getLocalPort())
                    .lookupRemoteObject("API-AuthenticationService-1.0");
            assertEquals("ticket-bo@test",
                    IAuthenticationService.Factory.getInstance().create(ro).Login("host", "test", "bo", "secret"));
            answer.join(5000);
        }
    }

    @Test
    void activatesAnObjectOfAShutDownCoreInAnotherWithAnIdOfItsOwn() throws Exception {
        ICore old = ARMI.createInstance(ARMI.createDefaultResourceResolver());
        Authentication moved = new Authentication();
        old.activate(moved);
        old.shutdown();

        ICore core = ARMI.createInstance(ARMI.createDefaultResourceResolver());
        try {
            core.activate(moved);
            Authentication added = new Authentication();
            core.activate(added);
            assertNotEquals(moved.getLocalObjectId(), added.getLocalObjectId());
        } finally {
            core.shutdown();
        }
    }
}
