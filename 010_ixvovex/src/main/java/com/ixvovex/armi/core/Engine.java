package com.ixvovex.armi.core;

import com.ixvovex.armi.BaseCompletionHandler;
import com.ixvovex.armi.IConfig;
import com.ixvovex.armi.IConnection;
import com.ixvovex.armi.IConnectionService;
import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IEventLogger;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IObjectRegister;
import com.ixvovex.armi.IObjectRegistrar;
import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IPacketProtocol;
import com.ixvovex.armi.IRecord;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteRequest;
import com.ixvovex.armi.IResourceResolver;
import com.ixvovex.armi.ISkeletonObject;
import com.ixvovex.armi.InvalidUseException;
import com.ixvovex.armi.MethodInfo;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.armi.jsonenc.JsonPacketProtocol;
import com.ixvovex.net4j.IChannelServer;
import com.ixvovex.net4j.ITransportProtocol;
import com.ixvovex.net4j.tcp.TcpTransportProtocol;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ARMI core. Object 0 of every core is its register: other cores look up the objects
 * registered by name through it.
 */
public class Engine implements ICore {

    /** The one method of the register object: name in, object id out (0: unknown). */
    private static final MethodInfo LOOKUP = new MethodInfo(0, "lookupRemoteObject");
    private static final String[] LOOKUP_IN = {"name"};
    private static final String[] LOOKUP_OUT = {"returnValue"};

    private final IConfig m_Config;
    private final ObjectRegistry m_Registry = new ObjectRegistry(this);
    private final ConnectionStore m_ConnectionStore = new ConnectionStore(this);
    private final DispatcherPool m_DispatcherPool = new DispatcherPool(this);
    private final ConnectionHandshakeThread m_HandshakeThread;
    private final Map<String, ITransportProtocol> m_mapTransports = new ConcurrentHashMap<>();
    private final Map<String, IPacketProtocol> m_mapPacketProtocols = new HashMap<>();
    private final Map<String, ISkeletonObject> m_mapNames = new ConcurrentHashMap<>();
    private final TcpTransportProtocol m_Tcp = new TcpTransportProtocol();
    private final RegisterSkeleton m_Register = new RegisterSkeleton();

    public Engine(IResourceResolver resolver, IConfig config) {
        m_Config = config;
        m_HandshakeThread = new ConnectionHandshakeThread(this, resolver, m_ConnectionStore);
        m_HandshakeThread.start();
        JsonPacketProtocol json = new JsonPacketProtocol();
        m_mapPacketProtocols.put(json.getName(), json);
        registerTransportProtocol(m_Tcp);
        m_Registry.register(0, m_Register);
    }

    @Override
    public IConfig getConfig() {
        return m_Config;
    }

    @Override
    public void registerTransportProtocol(ITransportProtocol transportProtocol) {
        m_mapTransports.put(transportProtocol.getName(), transportProtocol);
    }

    ITransportProtocol getTransportProtocol(String strScheme) {
        return strScheme == null ? null : m_mapTransports.get(strScheme);
    }

    IPacketProtocol getPacketProtocol(String strName) {
        return m_mapPacketProtocols.get(strName);
    }

    DispatcherPool getDispatcherPool() {
        return m_DispatcherPool;
    }

    ISkeletonObject getHostedObject(int objectId) {
        return m_Registry.getHostedObject(objectId);
    }

    @Override
    public IConnectionService startListenService(String strUri) {
        String strScheme = URI.create(strUri).getScheme();
        ITransportProtocol transport = getTransportProtocol(strScheme);
        if (transport == null) {
            throw new InvalidUseException("no transport protocol for '" + strScheme + "'");
        }
        ConnectionService service = new ConnectionService(m_ConnectionStore, m_HandshakeThread);
        IChannelServer server = transport.startChannelServer(strUri, service, "");
        service.setChannelServer(server);
        m_ConnectionStore.addConnectionService(service);
        return service;
    }

    @Override
    public void activate(ISkeletonObject skeletonObject) {
        m_Registry.register(skeletonObject);
    }

    /** Also clears the object's id, so it can be activated again, here or in another core. */
    @Override
    public void deactivate(ISkeletonObject skeletonObject) {
        if (skeletonObject != null && skeletonObject.hasValidObjectID()) {
            m_Registry.unregister(skeletonObject);
            skeletonObject.setLocalObjectId(0, null);
        }
    }

    @Override
    public IObjectRegistrar getObjectRegistrar() {
        return new IObjectRegistrar() {
            @Override
            public void registerObject(String name, IObject object) {
                ISkeletonObject skeleton = (ISkeletonObject) object;
                m_Registry.register(skeleton, name);
                m_mapNames.put(name, skeleton);
            }

            @Override
            public IObject lookupObject(String name) {
                return m_mapNames.get(name);
            }

            @Override
            public void unregisterObject(String name) {
                m_mapNames.remove(name);
            }
        };
    }

    @Override
    public IObjectRegister getRemoteObjectRegister(String strUri) throws TimeOutException {
        Connection connection = m_ConnectionStore.getConnection(strUri);
        return name -> {
            class Result extends BaseCompletionHandler {
                int objectId;

                public void complete(IPacketExtractor pe) {
                    pe.enterScope(LOOKUP_OUT);
                    objectId = pe.extractInt(0, null);
                    pe.leaveScope();
                }
            }
            Result r = new Result();
            IRemoteRequest rr = new RemoteObject(0, connection).createRequest(LOOKUP, r);
            IPacketInserter pi = rr.getPacketInserter();
            pi.enterScope(LOOKUP_IN);
            pi.insertString(0, name);
            pi.leaveScope();
            try {
                rr.execute();
            }
            catch (UserException ex) {
                throw new InvalidUseException("looking up '" + name + "' at " + strUri + " failed", ex);
            }
            if (r.objectId == 0) {
                throw new InvalidUseException("no object named '" + name + "' at " + strUri);
            }
            return new RemoteObject(r.objectId, connection);
        };
    }

    @Override
    public IRemoteObject getRemoteObject(IConnection connection, int objectId) {
        return new RemoteObject(objectId, (Connection) connection);
    }

    @Override
    public ByteBuffer storeRecord(IRecord record, String strFormat) {
        checkFormat(strFormat);
        return JsonPacketProtocol.storeRecord(this, record);
    }

    @Override
    public <T extends IRecord> T loadRecord(T record, ByteBuffer data, String strFormat) {
        checkFormat(strFormat);
        return JsonPacketProtocol.loadRecord(this, record, data);
    }

    private void checkFormat(String strFormat) {
        if (getPacketProtocol(strFormat) == null) {
            throw new InvalidUseException("unknown record format '" + strFormat + "'");
        }
    }

    @Override
    public void shutdown() {
        m_ConnectionStore.shutdown();
        m_HandshakeThread.terminate();
        m_DispatcherPool.shutdown();
        m_Tcp.close();
        m_Registry.unregister(m_Register);
        m_Registry.terminate();
    }

    /** Object 0: answers name lookups from other cores with the ids of registered objects. */
    private final class RegisterSkeleton implements ISkeletonObject {
        public MethodInfo getMethodInfo(String methodName) {
            return LOOKUP.getName().equals(methodName) ? LOOKUP : null;
        }

        public MethodInfo getMethodInfo(int methodId) {
            return methodId == 0 ? LOOKUP : null;
        }

        public void notifyPacket(int methodId, IPacketExtractor pe) {
        }

        public void invokePacket(int methodId, IPacketExtractor pe, IPacketInserter pi) throws UserException {
            if (methodId != LOOKUP.getId()) {
                throw new UserException(-1, "the register has no method " + methodId);
            }
            pe.enterScope(LOOKUP_IN);
            String name = pe.extractString(0, null);
            pe.leaveScope();
            ISkeletonObject found = m_mapNames.get(name);
            pi.enterScope(LOOKUP_OUT);
            pi.insertInt(0, found != null && found.hasValidObjectID() ? found.getLocalObjectId() : 0);
            pi.leaveScope();
        }

        public void setLogger(IEventLogger eventLogger) {
        }

        public void deactivate() {
        }

        public ICore getCore() {
            return Engine.this;
        }

        public boolean hasValidObjectID() {
            return true;
        }

        public void setLocalObjectId(int objId, ICore core) {
        }

        public void heartbeat() {
        }

        public int getLocalObjectId() {
            return 0;
        }

        public boolean refersToSameObject(IObject otherObject) {
            return otherObject == this;
        }
    }
}
