/*
 * Stand-in for the app's native swap heap: byte buffers kept outside the Java objects that use
 * them, reached through an int handle. Here the heap is a map in Java.
 */
package com.branetor;

import java.util.HashMap;
import java.util.Map;

public final class SwapHeap
{
	private static final Map<Integer, byte[]> heap = new HashMap<Integer, byte[]>();
	private static int nextHandle = 1;

	/** Keeps data on the heap and returns its handle (never 0). */
	public static synchronized int SwapToHeap(byte[] data)
	{
		int handle = nextHandle++;
		heap.put(handle, data);
		return handle;
	}

	/** Returns the first len bytes kept under handle. */
	public static synchronized byte[] CopyFromHeap(int handle, int len)
	{
		byte[] data = heap.get(handle);
		if (data == null)
			throw new IllegalArgumentException("no buffer under handle " + handle);
		byte[] out = new byte[len];
		System.arraycopy(data, 0, out, 0, len);
		return out;
	}

	public static synchronized void FreeFromHeap(int handle)
	{
		heap.remove(handle);
	}

	static synchronized byte[] get(int handle)
	{
		return heap.get(handle);
	}
}
