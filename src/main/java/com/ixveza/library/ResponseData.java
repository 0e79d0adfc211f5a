package com.ixveza.library;

/**
 * The decrypted licence answer, in the plain form "deviceID|timestamp": the device it was issued
 * for, and the time in seconds since 1970 until which it holds.
 */
public class ResponseData {
	public String deviceID;
	public long timestamp;

	public static ResponseData parse(String responseData) {
		String[] fields = responseData.split("\\|");
		ResponseData data = new ResponseData();
		data.deviceID = fields[0];
		data.timestamp = Long.parseLong(fields[1].trim());
		return data;
	}
}
