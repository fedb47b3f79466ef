/*
 * Holds one stored binary object: its bytes, a serial number used for version checks, a MIME type
 * and an integer user encoding. Byte arrays are copied on the way in through the constructor and
 * setData and on the way out through getData, so callers never share the internal array.
 */
package com.ixvovex.net.webserver.binaryObjectStorage;

import com.google.common.net.MediaType;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

public class BinaryObjectResource
{

	private byte[] data = null;
	private int serialNumber = 0;
	private String mimeType = "";
	private int userEnc = BinaryObjectStorage.USER_ENCODING_NULL;

	public BinaryObjectResource()
	{
	}

	public BinaryObjectResource(byte[] data, int serialNumber, String mimeType, int userEnc)
	{
		super();
		this.data = data == null ? null : Arrays.copyOf(data, data.length);
		this.serialNumber = serialNumber;
		this.mimeType = mimeType;
		this.userEnc = userEnc;
	}

	public byte[] getData()
	{
		return data == null ? null : Arrays.copyOf(data, data.length);
	}

	public int getSerialNumber()
	{
		return serialNumber;
	}

	public String getMimeType()
	{
		// A null MIME type reads back as application/octet-stream, while an empty string is
		// returned as it is.
		return StringUtils.defaultString(mimeType, MediaType.OCTET_STREAM.toString());
	}

	public void setData(byte[] data)
	{
		this.data = data == null ? null : Arrays.copyOf(data, data.length);
	}

	public void setSerialNumber(int serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public boolean isValid()
	{
		// This checks the raw field. A resource whose type was never set (the default is empty) or
		// was set to null counts as invalid, even though getMimeType would report octet-stream.
		return mimeType != null && !mimeType.isEmpty() && data != null;
	}

	@Override
	public String toString()
	{
		return "BinaryObjectResource{" + "data=" + data + ", serialNumber=" + serialNumber + ", mimeType=" + mimeType + ", userEnc=" + userEnc + '}';
	}

	public int getUserEnc()
	{
		return userEnc;
	}

	public void setUserEnc(int userEnc)
	{
		this.userEnc = userEnc;
	}
}
