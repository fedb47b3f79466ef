// Stand-in for the IXVOVEX PRO job server: the session manager.
package com.ixvovex.pro.server;

import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.api.Api.Project;
import com.ixvovex.pro.armi.api.Api.RequestInfo;
import com.ixvovex.pro.armi.api.Api.Session;
import com.ixvovex.pro.armi.api.Api.SessionInfo;
import com.ixvovex.pro.armi.api.Api.SessionManagerServiceSkeleton;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Sessions in memory: status 0 when made, 1 once started, 2 once interrupted. */
class SessionManagerImpl extends SessionManagerServiceSkeleton {

    private final ProServerStandIn server;
    private final Map<String, SessionInfo> sessions = new ConcurrentHashMap<>();

    SessionManagerImpl(ProServerStandIn server) {
        this.server = server;
    }

    @Override
    public Session NewSession(String ticket, Project project) throws UserException {
        server.checkTicket(ticket);
        SessionInfo info = new SessionInfo();
        String id = UUID.randomUUID().toString();
        info.session.sessionID = id;
        info.session.clientQueueID = "client-" + id;
        info.session.workerQueueID = "worker-" + id;
        info.project = project;
        info.owner.username = server.user;
        info.createTime = Instant.now().toString();
        sessions.put(id, info);
        return info.session;
    }

    @Override
    public int StartSession(String ticket, Session session, String sessionDatabase, int timeoutSeconds,
            int terminateTimeoutSeconds) throws UserException {
        return setStatus(ticket, session, 1);
    }

    @Override
    public int InterruptSession(String ticket, Session session) throws UserException {
        return setStatus(ticket, session, 2);
    }

    @Override
    public int SetRequestInfo(String ticket, Session session, RequestInfo info) throws UserException {
        server.checkTicket(ticket);
        SessionInfo found = sessions.get(session.sessionID);
        if (found == null) {
            return 1;
        }
        found.requestInfo = info;
        return 0;
    }

    @Override
    public SessionInfo RetrieveSessionInfo(String ticket, String sessionId) throws UserException {
        server.checkTicket(ticket);
        SessionInfo found = sessions.get(sessionId);
        if (found == null) {
            throw new UserException(3, "no session " + sessionId);
        }
        return found;
    }

    @Override
    public List<SessionInfo> RetrieveSessions(String ticket) throws UserException {
        server.checkTicket(ticket);
        return new ArrayList<>(sessions.values());
    }

    @Override
    public int ClearSessionDatabase(String ticket, String[] deletablePaths) throws UserException {
        server.checkTicket(ticket);
        for (String id : deletablePaths) {
            sessions.remove(id);
        }
        return 0;
    }

    /** The session whose worker queue is the one named. */
    SessionInfo byWorkerQueue(String queueId) {
        for (SessionInfo info : sessions.values()) {
            if (info.session.workerQueueID.equals(queueId)) {
                return info;
            }
        }
        return null;
    }

    private int setStatus(String ticket, Session session, int status) throws UserException {
        server.checkTicket(ticket);
        SessionInfo found = sessions.get(session.sessionID);
        if (found == null) {
            return 1;
        }
        found.status = status;
        return 0;
    }
}
