/*
 * Implements the binary object store on top of a RecordService, keeping each object's serial
 * number, content type and bytes in three parallel maps keyed by the same path. Reads and writes
 * lock on the record service, and put and delete commit it so that changes reach storage at once.
 * put refuses serial numbers lower than the stored one. find turns the content-type keys under a
 * path into JSON entry strings, collapsing deeper paths into folder entries when it is not
 * recursive.
 */
package com.ixvovex.net.webserver.binaryObjectStorage;

import com.ixvovex.commons.configuration.ConfigurationUtils;
import com.ixvovex.net.webserver.WebServerUtils;
import com.ixvovex.service.record.RecordService;
import com.ixvovex.service.record.RecordServiceFactory;
import com.google.common.net.MediaType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryObjectStorageFileSystem
		implements BinaryObjectStorage
{

	private static final Logger logger = LoggerFactory.getLogger(BinaryObjectStorageFileSystem.class);

	private RecordService recordService;
	/**
	 * In developer mode this is a plain HashMap, so serials are not written by commit and every
	 * key reads as serial 0 after a restart.
	 */
	private Map<String, Integer> serialsTable;
	private Map<String, String> contentTypesTable;
	private Map<String, byte[]> dataTable;

	@SuppressWarnings("unchecked")
	public BinaryObjectStorageFileSystem(PropertiesConfiguration config)
			throws ServletException
	{

		try
		{
			// The factory creates the storage directory and picks the back end by its type name.
			recordService = RecordServiceFactory.getRecordService(ConfigurationUtils.getAndAssertString(config, "com.ixvovex.net.webserver.storage.path"),
					ConfigurationUtils.getAndAssertString(config, "com.ixvovex.net.webserver.storage.type"));

			// Serial numbers are kept in memory only in developer mode
			if ("developer".equals(ConfigurationUtils.getAndAssertString(config, "com.ixvovex.webui.mode")))
			{
				serialsTable = new HashMap<>();
			}
			else
			{
				serialsTable = (recordService.getMap("serials", Integer.class));
			}
			contentTypesTable = (recordService.getMap("content-types", String.class));
			dataTable = (recordService.getMap("data", byte[].class));

		}
		catch (Exception ex)
		{
			// Any failure while opening the store surfaces as a ServletException.
			throw new ServletException(ex);
		}
	}

	@Override
	public boolean put(String key, BinaryObjectResource res, HttpServletRequest request)
			throws ObjectOutdatedException
	{
		int newSerial = res.getSerialNumber();

		synchronized (recordService)
		{
			// A key with no stored serial counts as 0.
			int currentSerialInDataBase = serialsTable.get(key) == null ? 0 : serialsTable.get(key);
			String contentType = WebServerUtils.orElse(res.getMimeType(), MediaType.OCTET_STREAM.toString());
			logger.debug("currentSerialInDataBase: {}\t newSerial: {}", currentSerialInDataBase, newSerial);
			logger.debug("contentType: {}", contentType);

			// Equal serials are accepted: with 3 stored, a put carrying 3 overwrites, while one
			// carrying 2 throws and leaves all three maps untouched.
			if (newSerial < currentSerialInDataBase)
			{
				throw new ObjectOutdatedException(key, currentSerialInDataBase);
			}

			serialsTable.put(key, newSerial);
			contentTypesTable.put(key, contentType);
			dataTable.put(key, res.getData());

			// Writes the staged changes of the maps while still holding the lock.
			recordService.commit();
		}

		return true;
	}

	@Override
	public BinaryObjectResource get(String key, HttpServletRequest request)
	{

		// A missing key yields a resource with null data, serial 0 and a null MIME type, which
		// isValid reports as invalid.
		BinaryObjectResource res = new BinaryObjectResource();

		synchronized (recordService)
		{
			res.setData(dataTable.get(key));
			res.setSerialNumber(serialsTable.get(key) == null ? 0 : serialsTable.get(key));
			res.setMimeType(contentTypesTable.get(key));
		}

		return res;
	}

	@Override
	public boolean delete(String key, HttpServletRequest request)
	{

		boolean result = false;

		// The data map decides whether the object exists; the file-backed map checks both memory
		// and the backing file.
		if (dataTable.containsKey(key))
		{

			synchronized (recordService)
			{

				dataTable.remove(key);
				serialsTable.remove(key);
				contentTypesTable.remove(key);

				recordService.commit();

				result = true;
			}
		}

		return result;
	}

	@Override
	public void shutdown()
	{
		try
		{
			recordService.close();
		}
		catch (Exception ex)
		{
			logger.error("destroy(): ", ex);
		}
	}

	@Override
	public Set<String> find(String parentPath, boolean recursive, HttpServletRequest request)
	{
		// Prefix matching, the non-recursive regex and the prefix strip are all case-insensitive.
		String parentPathLowerCase = parentPath.toLowerCase();
		final String parentRegex = "(?iu)" + Pattern.quote(parentPathLowerCase);
		Set<String> result;
		synchronized (recordService)
		{
			// keySet on the file-backed map scans the whole storage directory, so each call costs
			// a directory walk.
			result = contentTypesTable.keySet().stream().map(path ->
			{
				logger.debug("startsWith {} {}", path, parentPathLowerCase);
				if (path.toLowerCase().startsWith(parentPathLowerCase))
				{
					// Example with parent /docs, not recursive: /docs/sub/b.txt has a segment
					// followed by a slash and becomes the folder entry sub/, while /docs/a.txt
					// does not, and becomes the file entry a.txt once the prefix and leading
					// slashes are stripped.
					boolean pathContainsSubFolder = !recursive && path
						.matches(parentRegex + "[/]*[^/]+/.*$");
					final String contentType;
					if (pathContainsSubFolder)
					{
						contentType = MEDIA_TYPE_FOLDER;
						path = path.replaceFirst(parentRegex + "[/]*([^/]*)(/.*)?$", "$1/");
					}
					else
					{
						contentType = WebServerUtils.orElse(contentTypesTable.get(path), MediaType.OCTET_STREAM.toString());
						path = path.replaceFirst(parentRegex, "").replaceAll("^[/]*", "");
					}
					// Each result is a JSON object string; values are escaped, and the set
					// removes duplicate folder entries.
					return "{\"uri\": \"" + jsonEscape(path) + "\", \"contentType\": \"" + jsonEscape(contentType) + "\"}";
				}
				// Keys outside the prefix become null here and are dropped by the filter.
				return null;
			}).filter(p ->
			{
				return p != null;
			}).collect(Collectors.toSet());
			logger.trace("find({}) => {}", parentPathLowerCase, result);
		}
		return result;
	}

	private static String jsonEscape(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray())
		{
			if (c == '"' || c == '\\')
			{
				sb.append('\\').append(c);
			}
			else if (c < 0x20)
			{
				sb.append(String.format("\\u%04x", (int) c));
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
