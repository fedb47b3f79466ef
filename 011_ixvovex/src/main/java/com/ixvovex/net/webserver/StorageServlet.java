/*
 * Exposes a store of binary objects over HTTP, with the request path as the key. GET returns an
 * object's bytes, or lists the keys below a path that ends in /. PUT stores the request body with
 * its content type and a serial number, and DELETE removes a key. init builds the storage once
 * from the merged configuration, destroy shuts it down, and each storage call also receives the
 * request. Settings come from system properties first, then the configuration file, then built-in
 * defaults.
 */
package com.ixvovex.net.webserver;

import com.ixvovex.net.webserver.binaryObjectStorage.BinaryObjectResource;
import com.ixvovex.net.webserver.binaryObjectStorage.BinaryObjectStorage;
import com.ixvovex.net.webserver.binaryObjectStorage.BinaryObjectStorageFileSystem;
import com.ixvovex.net.webserver.binaryObjectStorage.ObjectOutdatedException;
import com.google.common.base.Joiner;
import com.google.common.net.MediaType;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageServlet extends HttpServlet {
    private static final Logger logger = LoggerFactory.getLogger(StorageServlet.class);

    public static final String PROP_NAME_WEBUI_MODE = "com.ixvovex.webui.mode";
    public static final String PROP_NAME_STORAGE_PATH = "com.ixvovex.net.webserver.storage.path";
    public static final String PROP_NAME_STORAGE_TYPE = "com.ixvovex.net.webserver.storage.type";

    /**
     * Read once, at class load, from java.io.tmpdir.
     */
    private static final String DEFAULT_STORAGE_PATH = System.getProperty("java.io.tmpdir");
    private static final String DEFAULT_STORAGE_TYPE = StorageType.FS.name();
    private static final String DEFAULT_WEBUI_MODE = "production";

    private BinaryObjectStorage binaryObjectStorage;

    /**
     * Subclasses may override this to supply another storage; here a file-system storage is built
     * from the configuration that getPropertiesConfiguration returns.
     */
    protected BinaryObjectStorage createBinaryStorage() throws ServletException {
        PropertiesConfiguration config = getPropertiesConfiguration();
        return new BinaryObjectStorageFileSystem(config);
    }

    @Override
    public void init() throws ServletException {
        super.init();
        binaryObjectStorage = createBinaryStorage();
    }

    public PropertiesConfiguration getPropertiesConfiguration() throws ServletException {
        PropertiesConfiguration config;
        try {
            config = ConfigurationManager.getConfiguration(this);
        } catch (FileNotFoundException ex) {
            logger.debug("Could not get PropertiesConfiguration", ex);
            // silently ignore
            config = new PropertiesConfiguration();
        }

        // Precedence for each setting: system property, then file value, then default; for
        // example, with no file and no system properties the storage path becomes the JVM temp
        // directory, the type FS and the mode production.
        config.setProperty(PROP_NAME_STORAGE_PATH, System.getProperty(PROP_NAME_STORAGE_PATH, config.getString(PROP_NAME_STORAGE_PATH, DEFAULT_STORAGE_PATH)));
        config.setProperty(PROP_NAME_STORAGE_TYPE, System.getProperty(PROP_NAME_STORAGE_TYPE, config.getString(PROP_NAME_STORAGE_TYPE, DEFAULT_STORAGE_TYPE)));
        config.setProperty(PROP_NAME_WEBUI_MODE, System.getProperty(PROP_NAME_WEBUI_MODE, config.getString(PROP_NAME_WEBUI_MODE, DEFAULT_WEBUI_MODE)));
        return config;
    }

    @Override
    public void destroy() {
        // The storage is shut down before the servlet's own teardown.
        binaryObjectStorage.shutdown();
        super.destroy();
    }

    public static MediaType getMostRelevantContentType(HttpServletRequest request) throws ResponseStatusServletException {
        String acceptedContentTypes = WebServerUtils.getHeaders(request).get("Accept");
        MediaType contentType = MediaType.JSON_UTF_8;
        if (acceptedContentTypes != null) {
            acceptedContentTypes = acceptedContentTypes.toLowerCase();
            if (acceptedContentTypes.contains(MediaType.ANY_TYPE.toString())) {
                contentType = MediaType.JSON_UTF_8;
            } else if (acceptedContentTypes.contains(MediaType.JSON_UTF_8.withoutParameters().toString())) {
                contentType = MediaType.JSON_UTF_8;
            } else if (acceptedContentTypes.contains(MediaType.PLAIN_TEXT_UTF_8.withoutParameters().toString())) {
                contentType = MediaType.PLAIN_TEXT_UTF_8;
            } else if (acceptedContentTypes.contains(MediaType.OCTET_STREAM.toString())) {
                contentType = MediaType.OCTET_STREAM;
            } else {
                throw new ResponseStatusServletException(HttpServletResponse.SC_NOT_ACCEPTABLE, "406 Not Acceptable: Client must accept one of: '" + MediaType.JSON_UTF_8 + "', '" + MediaType.PLAIN_TEXT_UTF_8 + "', or '" + MediaType.OCTET_STREAM + "'");
            }
        }
        return contentType;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String resourceKey = WebServerUtils.getPath(request);
        BinaryObjectResource binaryObjectResource = binaryObjectStorage.get(resourceKey, request);
        byte[] fragment = binaryObjectResource.getData();
        int serial = binaryObjectResource.getSerialNumber();
        String contentType = binaryObjectResource.getMimeType();


        // Null data means no object is stored under this key; only then is the path considered for
        // a directory listing.
        if (fragment != null) {
            logger.trace("doGet('{}') => octet-stream,length {} bytes", resourceKey, fragment.length);
            response.addHeader("Serial", String.valueOf(serial));
            // nosniff and a sandbox policy go out with every stored object, whose content type
            // comes from the uploader; a missing type falls back to application/octet-stream.
            response.setHeader("X-Content-Type-Options", "nosniff");
            response.setHeader("Content-Security-Policy", "sandbox");
            response.setContentType(WebServerUtils.orElse(contentType, MediaType.OCTET_STREAM.toString()));
            IOUtils.copy(new ByteArrayInputStream(fragment), response.getOutputStream());
        } else {
            // A key without a trailing slash and with no data is simply 404.
            if (!WebServerUtils.getPath(request).endsWith("/")) {
                logger.trace("doGet('{}') => null", resourceKey);
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            } else {
                logger.trace("doGet('{}') => list content", resourceKey);
                try {
                    // Only the value true, in any letter case, enables a recursive search.
                    boolean recursive = Boolean.TRUE.toString().equalsIgnoreCase(request.getParameter("recursive"));
                    Set<String> foundPaths = binaryObjectStorage.find(resourceKey, recursive, request);
                    if (!foundPaths.isEmpty()) {
                        // Content negotiation runs only for a non-empty listing; an empty listing
                        // is 404 whatever Accept says.
                        response.setContentType(StorageServlet.getMostRelevantContentType(request).toString());
                        // Paths are joined with commas inside brackets as they are, so keys a/x
                        // and a/y may give [a/x,a/y], in the order the set returns them.
                        response.getWriter().print("[");
                        response.getWriter().print(Joiner.on(",").join(foundPaths));
                        response.getWriter().print("]");
                    } else {
                        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                    }
                } catch (ResponseStatusServletException rsse) {
                    // A 406 from negotiation is written as the message text with the carried
                    // status and flushed at once.
                    logger.trace("", rsse);
                    response.getWriter().println(rsse.getMessage());
                    response.setStatus(rsse.getResponseStatus());
                    response.flushBuffer();
                }
            }
        }
    }

    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String resourceKey = WebServerUtils.getPath(request);
        logger.debug("doPut('{}')", resourceKey);

        // An empty key is refused with 403, as in doDelete.
        if (!resourceKey.equals("")) {
            // A missing Serial header counts as 0; a non-numeric one makes parseInt throw
            // NumberFormatException.
            int serial = (request.getHeader("Serial") != null ? Integer.parseInt(request.getHeader("Serial")) : 0);
            logger.debug("serialAsString: {}", serial);

            BinaryObjectResource res = new BinaryObjectResource();
            res.setMimeType(WebServerUtils.orElse(request.getContentType(), MediaType.OCTET_STREAM.toString()));
            res.setSerialNumber(serial);
            // The whole body is read into memory before it is stored.
            res.setData(IOUtils.toByteArray(request.getInputStream()));

            try {
                // The storage signals an outdated serial with ObjectOutdatedException, answered
                // here with 409; on success no status is set, so the container default applies.
                binaryObjectStorage.put(resourceKey, res, request);
            } catch (ObjectOutdatedException ex) {
                logger.debug("", ex);
                response.sendError(HttpServletResponse.SC_CONFLICT, "The server already has a newer version for this key, not updating.");
            }
        } else {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        }
    }

    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String resourceKey = WebServerUtils.getPath(request);
        logger.debug("doDelete('{}')", resourceKey);
        if (resourceKey.equals("")) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else {
            binaryObjectStorage.delete(resourceKey, request);
            response.setStatus(HttpServletResponse.SC_OK);
        }
    }
}
