/*
 * Provides a RecordService that persists map entries as files: each key becomes an escaped
 * directory under the storage root, and each field name becomes a file inside it. getMap hands out
 * one cached write-back map per field. Reads fall through to disk, while puts and removes are
 * staged in memory until commit writes or deletes the files. commit on the service flushes every
 * map it has handed out, and close does nothing.
 */
package com.ixvovex.service.record;

import com.ixvovex.commons.io.FileUtils;
import com.google.common.base.Function;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.jackrabbit.core.fs.FileSystemPathUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileStorageRecordService implements RecordService
{

	private static Logger logger = LoggerFactory.getLogger(FileStorageRecordService.class);

	/**
	 * Holds one map per field name; keeping them here lets commit reach every map that was handed
	 * out.
	 */
	private Map<String, FileStorageMap<? extends Object, ? extends Object>> maps = new HashMap<String, FileStorageMap<? extends Object, ? extends Object>>();

	private final File fileStorageDir;

	/**
	 * Stores each value in a file named after its field, inside a directory derived from its key.
	 */
	public FileStorageRecordService(final File directory)
	{
		fileStorageDir = directory;
		logger.info("Using file storage path: " + fileStorageDir);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <K, V> Map<K, V> getMap(String fieldName, Class<? extends V> valueType)
	{
		FileStorageMap<K, V> map = (FileStorageMap<K, V>) maps.get(fieldName);
		if (map == null)
		{
			// Later calls with the same field name return this instance, so all callers share
			// staged changes, and the value type of the first call wins.
			map = FileStorageMap.<K, V>create(fileStorageDir, fieldName, valueType); 
			maps.put(fieldName, map);
		}
		return map;
	}

	protected static class FileStorageMap<K, V> extends HashMap<K, V>
	{
		final File baseFolder;
		final String fieldName;
		/**
		 * Keys put since the last commit; commit rewrites exactly these files.
		 */
		protected Set<K> tainted = new HashSet<K>();
		/**
		 * Keys removed since the last commit; get skips the disk for them, and commit deletes
		 * their files.
		 */
		protected Set<K> removed = new HashSet<K>();
		protected final Class<? extends V> valueType;

		private FileStorageMap(File baseFolder, String fieldName, Class<? extends V> valueType)
		{
			this.baseFolder = baseFolder;
			this.fieldName = fieldName;
			this.valueType = valueType;
		}

		public static synchronized <K, V> FileStorageMap<K, V> create(File baseFolder, String fieldName, Class<? extends V> valueType) {
			return new FileStorageMap<K, V>(baseFolder, fieldName, valueType);
		}

		@Override
		@SuppressWarnings("unchecked")
		public V get(Object key)
		{
			V value = super.get(key);
			// A null from memory means the value is either not loaded yet or absent. The disk is
			// consulted unless the key is pending removal, and a hit is cached.
			if (value == null && !removed.contains(key))
			{
				value = readFromDisk(key);
				if (value != null)
				{
					super.put((K) key, value);
				}
			}

			return value;

		}

		@Override
		public synchronized V put(K key, V value)
		{
			logger.debug("put: {}: {}", key, value);
			tainted.add(key);
			return super.put(key, value);
		}

		@Override
		public synchronized V remove(Object key)
		{
			logger.debug("remove: {}", key);
			// Un-tainting makes a put followed by a remove before commit delete the file rather
			// than write it.
			removed.add((K)key);
			tainted.remove(key);
			return super.remove(key);
		}

		@Override
		public boolean containsKey(Object key)
		{
			return super.containsKey(key) || getFile(fieldName, (key != null ? key : "").toString()).exists();
		}

		@Override
		public boolean containsValue(Object value)
		{
			throw new UnsupportedOperationException("containsValue() is not supported for this map as it entails a very expensive operation.");
		}

		@Override
		public Collection<V> values()
		{

			throw new UnsupportedOperationException("values() is not supported for this map as it entails a very expensive operation.");
		}

		@Override
		public Set<K> keySet()
		{
			logger.warn("keySet() is a very expensive operation, make sure that it is not called too often.");
			Set<K> keySet = new HashSet<K>();
			keySet.addAll((Set<K>) (Set<?>) FileUtils.find(baseFolder.getAbsolutePath(), new Function<File, String>()
			{
				@Override
				public String apply(File file)
				{
					if (fieldName.equals(file.getName()))
					{
						// A field file whose relative parent is docs/a.txt/ loses the trailing
						// slash and gains a leading one, giving /docs/a.txt before unescape
						// reverses the escaping done by getFile.
						String relativePath = "/" + baseFolder.toURI().relativize(file.getParentFile().toURI()).getPath().replaceAll("/*$", "");
						return FileSystemPathUtil.unescape(relativePath);
					}
					return null;
				}
			}));
			// The keys found on disk are corrected by the staged changes: pending removals drop
			// out, and pending puts appear even before their files exist.
			keySet.removeAll(removed);
			keySet.addAll(tainted);
			return keySet;
		}

		public synchronized void commit()
		{

			logger.debug("commit(): deleting: {} ({})", removed, fieldName);

			// Deletions run before writes, so a key that is removed and then put again before
			// commit ends up written.
			for (K removedKey : removed)
			{
				String key = removedKey.toString();
				File file = getFile(fieldName, key);
				remove(file);
			}
			removed.clear();

			logger.debug("commit(): writing: {} ({})", tainted, fieldName);

			for (K taintedKey : tainted)
			{
				String key = taintedKey.toString();
				File file = getFile(fieldName, key);
				// Reads the staged value held in memory.
				V value = get(taintedKey);
				write(file, value);
			}
			tainted.clear();
		}

		private V readFromDisk(Object key)
		{
			File file = getFile(fieldName, (key != null ? key : "").toString());
			return read(file, valueType);
		}

		private <V> V read(File file, Class<? extends V> valueType)
		{
			V value = null;

			try
			{
				// A missing file, or a directory at that path, reads as null.
				if (file.exists() && file.isFile())
				{
					byte[] bytes = org.apache.commons.io.FileUtils.readFileToByteArray(file);
					value = (V) deserialize(bytes, valueType);
				}
			}
			catch (IOException e)
			{
				throw new RuntimeException("Exception while reading file", e);
			}
			return value;
		}

		private void remove(File file)
		{
			logger.trace("Removing {}", file);
			org.apache.commons.io.FileUtils.deleteQuietly(file);
			// Drops the key directory once empty, if it exists.
			String[] children = file.getParentFile().list();
			if (children != null && children.length == 0)
			{
				org.apache.commons.io.FileUtils.deleteQuietly(file.getParentFile());
			}
		}

		private void write(File file, V value)
		{
			logger.trace("Writing {} to {}", value, file);
			// Creates the key directory on the first write.
			file.getParentFile().mkdirs();
			try
			{
				org.apache.commons.io.FileUtils.writeByteArrayToFile(file, serialize(value));
			}
			catch (IOException e)
			{
				throw new RuntimeException("Could not write to file " + file.getAbsolutePath(), e);
			}
		}

		protected File getFile(String fieldName, String key)
		{

			// The escaped key becomes the directory path under the root, and unescape in keySet
			// reverses it.
			final File parentDirectory = new File(baseFolder, FileSystemPathUtil.escapePath(key));

			return getFile(parentDirectory, fieldName);
		}

		private File getFile(File parentDirectory, String fieldName)
		{
			return new File(parentDirectory, fieldName);
		}

		private byte[] serialize(V value)
		{

			// A null value serializes to an empty array, so its file is written empty.
			byte[] bytes = new byte[0];
			try
			{
				// Bytes are stored raw, and strings and numbers are stored as UTF-8 text, so
				// Integer 42 becomes the two bytes of "42"; anything else goes through Java
				// serialization.
				if (value instanceof byte[])
				{
					bytes = (byte[]) value;
				}
				else if (value instanceof String)
				{
					bytes = ((String) value).getBytes("UTF-8");
				}
				else if (value instanceof Integer)
				{
					bytes = ((Integer) value).toString().getBytes("UTF-8");
				}
				else if (value instanceof BigInteger)
				{
					bytes = ((BigInteger) value).toString().getBytes("UTF-8");
				}
				else
				{
					if (value != null)
					{
						ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
						ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
						objectStream.writeObject(value);
						bytes = byteStream.toByteArray();
					}
				}
			}
			catch (IOException e)
			{
				throw new RuntimeException("Unable to serialize value: " + value, e);
			}
			return bytes;
		}

		private static <V> V deserialize(byte[] bytes, Class<? extends V> valueType)
		{

			V value = null;
			try
			{
				// The branch follows the declared value type, not the file content, so a map must
				// be read with the type it was written with.
				if (byte[].class.isAssignableFrom(valueType))
				{
					value = (V) bytes;
				}
				else if (String.class.isAssignableFrom(valueType))
				{
					value = (V) new String(bytes, "UTF-8");
				}
				else if (Integer.class.isAssignableFrom(valueType))
				{
					// Text that is not a whole number fails here and is rethrown as a
					// RuntimeException.
					value = (V) new Integer(new String(bytes, "UTF-8"));
				}
				else if (BigInteger.class.isAssignableFrom(valueType))
				{
					value = (V) new BigInteger(new String(bytes, "UTF-8"));
				}
				else
				{
					if (bytes != null)
					{
						ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
						ObjectInputStream objectStream = new ObjectInputStream(byteStream);
						value = (V) objectStream.readObject();
					}
				}
			}
			catch (NumberFormatException bnf)
			{
				throw new RuntimeException("Unable to deserialize value: ", bnf);
			}
			catch (IOException | ClassNotFoundException e)
			{
				throw new RuntimeException("Unable to deserialize value: " + bytes, e);
			}
			return value;
		}
	}

	@Override
	public synchronized void close()
	{

	}

	@Override
	public synchronized void commit()
	{
		for (FileStorageMap<? extends Object, ? extends Object> map : maps.values())
		{
			map.commit();
		}
	}

}
