/*
 * Stand-in for the Base64 library's decoding error.
 */
package com.util;

public class Base64DecoderException extends Exception
{
	public Base64DecoderException(Throwable cause)
	{
		super(cause);
	}
}
