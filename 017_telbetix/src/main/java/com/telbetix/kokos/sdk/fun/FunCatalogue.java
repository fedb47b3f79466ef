package com.telbetix.kokos.sdk.fun;

/**
 * Funs the SDK itself sends, as String.format templates.
 */
public enum FunCatalogue {
    /**
     * Asks an authorization service whether a user may call a service; arguments: authorization
     * service, user name, target service, the original fun. The service answers with a feedback
     * whose first message is "OK" or the reason of the refusal.
     */
    SERVICE_AUTHORIZATION_FUN("F(FBK;%s;AUT.CHK) 1(US;;%s) 2(SE;;%s) INPUT(%s)");

    private final String fun;

    FunCatalogue(String fun) {
        this.fun = fun;
    }

    public String getFun() {
        return fun;
    }
}
