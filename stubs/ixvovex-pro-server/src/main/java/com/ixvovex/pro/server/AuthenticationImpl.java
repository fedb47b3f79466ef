// Stand-in for the IXVOVEX PRO job server: the authentication service.
package com.ixvovex.pro.server;

import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.api.Api.AuthenticationServiceSkeleton;

/** Accepts the one user and password the stand-in was started with, in any environment. */
class AuthenticationImpl extends AuthenticationServiceSkeleton {

    private final ProServerStandIn server;

    AuthenticationImpl(ProServerStandIn server) {
        this.server = server;
    }

    @Override
    public String Login(String dnsName, String environment, String username, String password) throws UserException {
        if (!server.user.equals(username) || !server.password.equals(password)) {
            throw new UserException(1, "invalid user name or password");
        }
        return server.newTicket();
    }
}
