package com.elrelix.webclient.server;

import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.google.gwt.user.server.rpc.SerializationPolicyLoader;
import com.google.gwt.user.server.rpc.impl.SerializabilityUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes GWT-RPC requests (stream version 7) as the compiled GWT client would, for the types of
 * the serialization policy in src/main/webapp/webclient.
 */
final class GwtRpc {

    static final String STRONG_NAME = "FW_SERVER_SIDE_POLICY";
    static final String SERVICE = "com.elrelix.webclient.shared.FWWebService";
    private static SerializationPolicy policy;

    private final List<String> strings = new ArrayList<>();
    private final StringBuilder tokens = new StringBuilder();

    static synchronized SerializationPolicy policy() throws Exception {
        if (policy == null) {
            try (InputStream in = new FileInputStream("src/main/webapp/webclient/" + STRONG_NAME + ".gwt.rpc")) {
                policy = SerializationPolicyLoader.loadFromStream(in, null);
            }
        }
        return policy;
    }

    static String request(String moduleBase, String method, Class<?>[] types, Object... args) throws Exception {
        GwtRpc w = new GwtRpc();
        w.token(w.str(moduleBase));
        w.token(w.str(STRONG_NAME));
        w.token(w.str(SERVICE));
        w.token(w.str(method));
        w.token(types.length);
        for (Class<?> t : types) {
            w.token(w.str(t.isPrimitive() ? java.lang.invoke.MethodType.methodType(t).toMethodDescriptorString().substring(2) : t.getName()));
        }
        for (int i = 0; i < types.length; i++) {
            w.value(types[i], args[i]);
        }
        StringBuilder out = new StringBuilder("7|0|").append(w.strings.size()).append('|');
        for (String s : w.strings) {
            out.append(s.replace("\\", "\\\\").replace("|", "\\!")).append('|');
        }
        return out.append(w.tokens).toString();
    }

    private int str(Object s) {
        if (s == null) {
            return 0;
        }
        int i = strings.indexOf(s.toString());
        if (i < 0) {
            strings.add(s.toString());
            i = strings.size() - 1;
        }
        return i + 1;
    }

    private void token(Object t) {
        tokens.append(t).append('|');
    }

    private void value(Class<?> type, Object v) throws Exception {
        if (type == boolean.class) {
            token((Boolean) v ? "1" : "0");
        } else if (type.isPrimitive()) {
            token(v);
        } else if (type == String.class) {
            token(str(v));
        } else {
            object(v);
        }
    }

    private void object(Object v) throws Exception {
        if (v == null) {
            token(0);
            return;
        }
        Class<?> c = v.getClass();
        token(str(SerializabilityUtil.encodeSerializedInstanceReference(c, policy())));
        if (v instanceof String) {
            token(str(v));
        } else if (v instanceof Boolean) {
            token((Boolean) v ? "1" : "0");
        } else if (v instanceof Number) {
            token(v);
        } else if (v instanceof Enum) {
            token(((Enum<?>) v).ordinal());
        } else if (v instanceof ArrayList) {
            token(((List<?>) v).size());
            for (Object e : (List<?>) v) {
                object(e);
            }
        } else if (c.isArray()) {
            token(Array.getLength(v));
            for (int i = 0; i < Array.getLength(v); i++) {
                object(Array.get(v, i));
            }
        } else {
            for (Class<?> k = c; k != null && policy().shouldDeserializeFields(k); k = k.getSuperclass()) {
                for (Field f : SerializabilityUtil.applyFieldSerializationPolicy(k, policy())) {
                    f.setAccessible(true);
                    value(f.getType(), f.get(v));
                }
            }
        }
    }
}
