// Stand-in for the IXVOVEX PRO job server: an ARMI core on 127.0.0.1 that hosts the project's own
// generated skeletons over small in-memory services (one user, sessions, an echoing procedure,
// storage buckets). Not the real server.
package com.ixvovex.pro.server;

import com.ixvovex.armi.ARMI;
import com.ixvovex.armi.ICore;
import com.ixvovex.armi.UserException;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts the stand-in: java ... ProServerStandIn [port [user [password]]] (defaults 0, pro, pro);
 * prints the tcp:// URI that ServerConfig takes as its endpoint.
 */
public class ProServerStandIn {

    final String user;
    final String password;
    final ICore core;
    final Set<String> tickets = ConcurrentHashMap.newKeySet();
    final SessionManagerImpl sessions = new SessionManagerImpl(this);
    final MessagingImpl messaging = new MessagingImpl(this);
    final StorageImpl storage = new StorageImpl(this);
    private final String uri;
    private final java.util.List<com.ixvovex.armi.ISkeletonObject> services = new java.util.ArrayList<>();

    public ProServerStandIn(int port, String user, String password) {
        this.user = user;
        this.password = password;
        core = ARMI.createInstance(ARMI.createDefaultResourceResolver());
        uri = core.startListenService("tcp://127.0.0.1:" + port).getLocalURI();
        register("API-AuthenticationService-1.0", new AuthenticationImpl(this));
        register("API-SessionManagerService-1.0", sessions);
        register("API-MessagingService-1.0", messaging);
        register("API-StorageService-1.0", storage);
    }

    private void register(String name, com.ixvovex.armi.ISkeletonObject service) {
        core.activate(service);
        core.getObjectRegistrar().registerObject(name, service);
        services.add(service);
    }

    /** The endpoint for ServerConfig, tcp://127.0.0.1:port. */
    public String getUri() {
        return uri;
    }

    public void stop() {
        for (com.ixvovex.armi.ISkeletonObject service : services) {
            core.deactivate(service);
        }
        core.shutdown();
    }

    String newTicket() {
        String ticket = "ticket-" + UUID.randomUUID();
        tickets.add(ticket);
        return ticket;
    }

    void checkTicket(String ticket) throws UserException {
        if (!tickets.contains(ticket)) {
            throw new UserException(2, "unknown ticket");
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        ProServerStandIn server = new ProServerStandIn(port, args.length > 1 ? args[1] : "pro", args.length > 2 ? args[2] : "pro");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("PRO stand-in listening at " + server.getUri());
        Thread.currentThread().join();
    }
}
