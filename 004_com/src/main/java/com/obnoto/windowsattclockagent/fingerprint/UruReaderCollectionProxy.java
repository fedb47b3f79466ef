/*
 * Shares the library's single global reader collection among several users by counting registered
 * accessors. createAccessor adds an accessor to a static set. access refreshes the reader list and
 * passes a copy of it to a function. dispose removes the accessor and destroys the native
 * collection once the set is empty. All of these lock the class object, so enumeration and
 * destruction never overlap.
 */
package com.obnoto.windowsattclockagent.fingerprint;

import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.ReaderCollection;
import com.digitalpersona.uareu.UareUGlobal;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UruReaderCollectionProxy {

	public interface Accessor {
		public <T> T access(Function<List<Reader>, T> accessorFunction);
		public void dispose();
	}	// Accessor interface

	private static class AccessorImpl implements Accessor {
		private boolean disposed = false;
		@Override
		public <T> T access(Function<List<Reader>, T> accessorFunction) {
			Objects.requireNonNull(accessorFunction);
			synchronized (UruReaderCollectionProxy.class) {
				if (disposed) {
					throw new IllegalStateException("Accessor already disposed");
				}
				try {
					ReaderCollection readerCollection = UareUGlobal.GetReaderCollection();
					readerCollection.GetReaders();
					return accessorFunction.apply(List.copyOf(readerCollection));
				} catch (Throwable ex) {
					throw new RuntimeException(ex);
				}
			}
		}
		@Override
		public void dispose() {
			synchronized (UruReaderCollectionProxy.class) {
				// Repeated calls return early, so one accessor is never counted twice.
				if (disposed) {
					return;
				}
				disposed = true;
				ACCESSORS.remove(this);
				// For example, with two accessors registered, the first dispose leaves the
				// collection alive and the second destroys it.
				if (ACCESSORS.isEmpty()) {
					try {
						UareUGlobal.DestroyReaderCollection();
					} catch (Throwable ex) {
						LOGGER.error("Failed to destroy URU reader collection", ex);
					}
				}
			}
		}
	}	// AccessorImpl class

	/**
	 * AccessorImpl does not override equals, so each accessor counts separately even if created
	 * for the same reader.
	 */
	private static final Set<Accessor> ACCESSORS = new HashSet<>();
	private static final Logger		   LOGGER    = LoggerFactory.getLogger(UruReaderCollectionProxy.class);

	private UruReaderCollectionProxy() {}

	/**
	 * Create new accessor to shared Digital Persona readers collection.
	 * Make sure to call {@link Accessor#dispose()} to release native resources when finished.
	 */
	public static Accessor createAccessor() {
		synchronized (UruReaderCollectionProxy.class) {
			Accessor accessor = new AccessorImpl();
			ACCESSORS.add(accessor);
			return accessor;
		}
	}	// createAccessor

}	// UruReaderCollectionProxy
