/*
 * Stand-in for the Base64 library used by the licence code: hands on to the JDK's decoder.
 */
package com.util;

public class Base64
{
	public static byte[] decode(String s) throws Base64DecoderException
	{
		try
		{
			return java.util.Base64.getDecoder().decode(s);
		} catch (IllegalArgumentException e)
		{
			throw new Base64DecoderException(e);
		}
	}
}
