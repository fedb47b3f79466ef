/*
 * Enumerates two storage kinds as constants: FS and PRO_STORAGE.
 */
package com.ixvovex.net.webserver;

public enum StorageType {
	FS,
	PRO_STORAGE;
}
