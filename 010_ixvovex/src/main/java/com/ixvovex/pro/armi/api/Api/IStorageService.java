/*
 * Declares the remote storage contract for buckets and versioned objects, plus the factory that
 * produces StorageServiceStub instances. Most calls locate data by a ticket, a sessionPath string
 * array and a name or path. GetObjectVersion addresses a version by its id alone. Object contents
 * travel as IFileRetriever references: PutObjectVersion takes one as its asset and
 * GetObjectVersion returns one. Because these are plain interface references, callers can wrap
 * them in LoggedFileRetriever.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteObjectFactory;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.armi.VersionMismatchException;

public interface IStorageService extends IObject {
	void heartbeat() throws TimeOutException, UserException;

	String getVersion() throws TimeOutException, UserException;

	BucketInfo GetBucketInfo(String ticket, String[] sessionPath, String path)
			throws TimeOutException, UserException;

	int DeleteObjectAllVersions(String ticket, String[] sessionPath,
			String name) throws TimeOutException, UserException;

	ObjectInfo GetObjectInfo(String ticket, String[] sessionPath, String name)
			throws TimeOutException, UserException;

	IFileRetriever GetObjectVersion(String ticket, String versionId)
			throws TimeOutException, UserException;

	String CreateBucket(String ticket, String[] sessionPath, String path)
			throws TimeOutException, UserException;

	/**
	 * Takes the content as an IFileRetriever reference rather than a byte array. It returns a
	 * String, where DeleteObjectAllVersions returns an int.
	 */
	String PutObjectVersion(String ticket, String[] sessionPath, String name,
			String versionId, IFileRetriever asset) throws TimeOutException,
			UserException;

	public static class Factory implements IRemoteObjectFactory {
		private static Factory instance = null;
		public IStorageService createInstance(IRemoteObject ro) {
			if (ro == null)
				return null;
			return new StorageServiceStub(ro);
		}

		public IStorageService create(IRemoteObject ro)
				throws VersionMismatchException {
			if (ro == null)
				return null;

			StorageServiceStub result = new StorageServiceStub(ro);
			try {
				if (result.getVersion().equals(generatedVersion())) {
					return result;
				}
			} catch (UserException ex) {
				throw new VersionMismatchException(
						"IStorageService: unable to determine version", ex);
			} catch (TimeOutException ex) {
				throw new VersionMismatchException(
						"IStorageService: unable to determine version", ex);
			}
			// Reached only when getVersion succeeded but returned a different string. That is why
			// this exception carries no cause, unlike the two above.
			throw new VersionMismatchException(
					"IStorageService: version mismatch");
		}

		public String generatedVersion() {
			return "281ccf255ff538b35c9f493deb8a5f8f9fd0d81f";
		}

		public static Factory getInstance() {
			if (instance == null) {
				instance = new Factory();
			}
			return instance;
		}
	}

}
