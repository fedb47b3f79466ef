package com.ixvovex.armi.jetty;

import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.api.Api.AuthenticationServiceSkeleton;

/** A skeleton that the test web.xml names in an init-param of ArmiWebSocketServlet. */
public class HostedAuthentication extends AuthenticationServiceSkeleton {
    @Override
    public String Login(String dnsName, String environment, String username, String password) throws UserException {
        if (!"secret".equals(password)) {
            throw new UserException(1, "invalid user name or password");
        }
        return "ticket-" + username;
    }
}
