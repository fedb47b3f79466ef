// Stand-in for the IXVOVEX PRO job server: the storage service.
package com.ixvovex.pro.server;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.api.Api.BucketInfo;
import com.ixvovex.pro.armi.api.Api.FileRetrieverSkeleton;
import com.ixvovex.pro.armi.api.Api.IFileRetriever;
import com.ixvovex.pro.armi.api.Api.ObjectInfo;
import com.ixvovex.pro.armi.api.Api.StorageServiceSkeleton;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Buckets and objects in memory. An upload pulls the bytes from the client's file retriever; a
 * download hands the client a retriever over the stored bytes.
 */
class StorageImpl extends StorageServiceSkeleton {

    private static final int BLOCK = 1024 * 1024;

    private final ProServerStandIn server;
    private final Map<String, BucketInfo> buckets = new ConcurrentHashMap<>();
    private final Map<String, ObjectInfo> objects = new ConcurrentHashMap<>();
    private final Map<String, byte[]> versions = new ConcurrentHashMap<>();

    StorageImpl(ProServerStandIn server) {
        this.server = server;
    }

    private static String key(String[] path, String name) {
        List<String> parts = new ArrayList<>(Arrays.asList(path));
        parts.add(name);
        return String.join("/", parts);
    }

    @Override
    public BucketInfo GetBucketInfo(String ticket, String[] sessionPath, String path) throws UserException {
        server.checkTicket(ticket);
        BucketInfo bucket = buckets.get(key(sessionPath, path));
        return bucket != null ? bucket : new BucketInfo();
    }

    @Override
    public String CreateBucket(String ticket, String[] sessionPath, String path) throws UserException {
        server.checkTicket(ticket);
        BucketInfo bucket = new BucketInfo();
        bucket.id = UUID.randomUUID().toString();
        bucket.label = path;
        bucket.path = sessionPath;
        buckets.put(key(sessionPath, path), bucket);
        return bucket.id;
    }

    @Override
    public String PutObjectVersion(String ticket, String[] sessionPath, String name, String versionId, IFileRetriever asset)
            throws UserException, TimeOutException {
        server.checkTicket(ticket);
        int size = asset.GetSize();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(size);
        while (bytes.size() < size) {
            byte[] block = asset.GetBytes(bytes.size(), Math.min(BLOCK, size - bytes.size()));
            if (block.length == 0) {
                break;
            }
            bytes.write(block, 0, block.length);
        }
        asset.TransferComplete(0);
        String id = UUID.randomUUID().toString();
        versions.put(id, bytes.toByteArray());
        ObjectInfo info = objects.computeIfAbsent(key(sessionPath, name), k -> new ObjectInfo());
        info.id = key(sessionPath, name);
        info.label = versionId;
        info.path = sessionPath;
        info.fileName = name;
        info.versions++;
        info.lastVersionID = id;
        return id;
    }

    @Override
    public ObjectInfo GetObjectInfo(String ticket, String[] sessionPath, String name) throws UserException {
        server.checkTicket(ticket);
        ObjectInfo info = objects.get(key(sessionPath, name));
        return info != null ? info : new ObjectInfo();
    }

    @Override
    public IFileRetriever GetObjectVersion(String ticket, String versionId) throws UserException {
        server.checkTicket(ticket);
        byte[] bytes = versions.get(versionId);
        if (bytes == null) {
            throw new UserException(4, "no version " + versionId);
        }
        return new StoredFile(versionId, bytes);
    }

    @Override
    public int DeleteObjectAllVersions(String ticket, String[] sessionPath, String name) throws UserException {
        server.checkTicket(ticket);
        ObjectInfo info = objects.remove(key(sessionPath, name));
        if (info == null) {
            return 1;
        }
        versions.remove(info.lastVersionID);
        return 0;
    }

    /** A stored version as the client reads it; it leaves the core once the transfer is complete. */
    private static final class StoredFile extends FileRetrieverSkeleton {
        private final String name;
        private final byte[] bytes;

        StoredFile(String name, byte[] bytes) {
            this.name = name;
            this.bytes = bytes;
        }

        @Override
        public int GetSize() {
            return bytes.length;
        }

        @Override
        public String GetName() {
            return name;
        }

        @Override
        public String GetLocalFilePath() {
            return "";
        }

        @Override
        public byte[] GetBytes(int offset, int size) {
            int from = Math.min(offset, bytes.length);
            return Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + size));
        }

        @Override
        public int TransferComplete(int status) {
            deactivate();
            return 0;
        }
    }
}
