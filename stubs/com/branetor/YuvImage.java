/*
 * Stand-in for the app's native-backed YuvImage: an NV21 image kept on SwapHeap, written
 * as JPEG through Bitmap.compress (android.graphics.YuvImage does not encode under the host here).
 */
package com.branetor;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.OutputStream;

public class YuvImage
{
	private final int handle;
	private final int width;
	private final int height;

	public YuvImage(int yuvHandle, int format, int width, int height, int[] strides)
	{
		this.handle = yuvHandle;
		this.width = width;
		this.height = height;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	/** Encodes the rectangle r of the NV21 image as a JPEG; false when there is no image. */
	public boolean compressToJpeg(Rect r, int quality, OutputStream stream)
	{
		byte[] nv21 = SwapHeap.get(handle);
		if (nv21 == null || r.width() <= 0 || r.height() <= 0)
			return false;
		int[] argb = new int[r.width() * r.height()];
		int uvBase = width * height;
		for (int y = r.top; y < r.bottom; y++)
			for (int x = r.left; x < r.right; x++)
			{
				int Y = nv21[y * width + x] & 0xff;
				int uv = uvBase + (y >> 1) * width + (x & ~1);
				int V = (nv21[uv] & 0xff) - 128;
				int U = (nv21[uv + 1] & 0xff) - 128;
				int R = AlmaShot.clamp(Y + 1.402f * V);
				int G = AlmaShot.clamp(Y - 0.344f * U - 0.714f * V);
				int B = AlmaShot.clamp(Y + 1.772f * U);
				argb[(y - r.top) * r.width() + (x - r.left)] = 0xff000000 | (R << 16) | (G << 8) | B;
			}
		Bitmap bmp = Bitmap.createBitmap(argb, r.width(), r.height(), Bitmap.Config.ARGB_8888);
		return bmp.compress(Bitmap.CompressFormat.JPEG, quality, stream);
	}
}
