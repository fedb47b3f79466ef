/*
 * Builds a RecordService for a storage path and a back end name, creating the directory first; FS
 * is the only back end it builds, and any other name ends in IllegalArgumentException.
 */
package com.ixvovex.service.record;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RecordServiceFactory
{
	private static Logger logger = LoggerFactory.getLogger(RecordServiceFactory.class);

	private RecordServiceFactory()
	{

	}

	public static RecordService getRecordService(final String path, final String type)
	{

		RecordService recordService = null;

		File storageDirectory = new File(path);
		// Creates the directory and any missing parents before the back end uses it.
		storageDirectory.mkdirs();

		// The name must match a constant exactly, so FS works while fs makes valueOf throw
		// IllegalArgumentException.
		BackEndType backEndType = BackEndType.valueOf(type);

		if (backEndType != null)
		{
			switch (backEndType)
			{
			case FS:
				recordService = new FileStorageRecordService(storageDirectory);
				break;
			default:
				recordService = null;
				break;
			}
		}

		if (recordService != null)
		{
			return recordService;
		}
		else
		{
			throw new IllegalArgumentException("Could not create service for requested type " + type);
		}
	}

	private enum BackEndType
	{
		FS;
	}
}
