/*
 * Contract for a keyed store of binary resources with versioned writes, lookup, prefix listing and
 * deletion; put may throw ObjectOutdatedException for an outdated object, and shutdown releases
 * the backing store.
 */
package com.ixvovex.net.webserver.binaryObjectStorage;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public interface BinaryObjectStorage
{

	public static String MEDIA_TYPE_FOLDER = "application/vnd.ixvovex.folder";
	public static int USER_ENCODING_NULL = -1;

	boolean put(String key, BinaryObjectResource res, HttpServletRequest request) throws ObjectOutdatedException;

	BinaryObjectResource get(String key, HttpServletRequest request);

	Set<String> find(String parentPath, boolean recursive, HttpServletRequest request);

	boolean delete(String key, HttpServletRequest request);

	void shutdown();
}
