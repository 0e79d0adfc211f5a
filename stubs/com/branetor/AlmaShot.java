/*
 * Stand-in for the app's native HDR engine, doing the work in Java: it decodes the
 * bracket's JPEGs from SwapHeap, fuses them by exposure fusion (each pixel is a weighted mean of
 * the frames, a frame weighing more the better exposed it is there), and renders the fused image
 * with the four tone values (exposure, vividness, contrast, microcontrast, each 0 to -100, -50
 * neutral) as a quarter-size preview or as a full-size NV21 image on SwapHeap. Images are kept in
 * the sensor's landscape axes (SX x SY) and turned to portrait on output when asked.
 */
package com.branetor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class AlmaShot
{
	private static int sx, sy;
	private static int[][] frames;
	/** The fused image, r g b interleaved, 0..1; and its luma blurred, for microcontrast. */
	private static float[] fused;
	private static float[] blurredLuma;
	private static int exposure = -50, vividness = -50, contrast = -50, microcontrast = -50;
	private static volatile boolean stopRequested = false;

	public static synchronized void Initialize()
	{
		stopRequested = false;
	}

	public static synchronized void Release()
	{
		frames = null;
		fused = null;
		blurredLuma = null;
	}

	public static synchronized void HDRFreeInstance()
	{
		Release();
	}

	/** Asks a running HDRProcess to give up; holds until the next Initialize or HDRPreview2a. */
	public static void HDRStopProcessing()
	{
		stopRequested = true;
	}

	/** Decodes the frames kept under the handles; returns null, or what went wrong. */
	public static synchronized String HDRConvertFromJpeg(int[] frame, int[] frameLen, int nFrames, int SX, int SY)
	{
		sx = SX;
		sy = SY;
		frames = new int[nFrames][];
		for (int i = 0; i < nFrames; i++)
		{
			Bitmap bmp = BitmapFactory.decodeByteArray(SwapHeap.CopyFromHeap(frame[i], frameLen[i]), 0, frameLen[i]);
			if (bmp == null)
				return "cannot decode frame " + i;
			if (bmp.getWidth() != SX || bmp.getHeight() != SY)
				bmp = Bitmap.createScaledBitmap(bmp, SX, SY, true);
			frames[i] = new int[SX * SY];
			bmp.getPixels(frames[i], 0, SX, 0, 0, SX, SY);
			bmp.recycle();
		}
		return null;
	}

	/** Fuses the frames, denoises by noise (0, 1, 2) and renders the first, portrait preview. */
	public static synchronized String HDRPreview(int nFrames, int SX, int SY, int[] pview, int exp, int viv, int con,
			int micro, int flags, int noise, boolean mirrored, boolean fast)
	{
		if (frames == null)
			return "no frames";
		fuse(nFrames);
		denoise(noise);
		blurLuma(Math.max(1, Math.max(sx, sy) / 40));
		setValues(exp, viv, con, micro);
		render(pview, 4, true, mirrored, false);
		return null;
	}

	/** Refines the preview: each preview pixel averages its 4x4 block instead of sampling one. */
	public static synchronized String HDRPreview2(int SX, int SY, int[] pview, boolean mirrored)
	{
		if (fused == null)
			return "no image";
		render(pview, 4, true, mirrored, true);
		return null;
	}

	/** Renders the preview with new tone values, which HDRProcess then uses. */
	public static synchronized String HDRPreview2a(int SX, int SY, int[] pview, boolean portrait, int exp, int viv,
			int con, int micro, boolean mirrored)
	{
		stopRequested = false;
		if (fused == null)
			return "no image";
		setValues(exp, viv, con, micro);
		render(pview, 4, portrait, mirrored, true);
		return null;
	}

	/**
	 * Renders the full-size result as NV21 onto SwapHeap and returns its handle, or 0 when there
	 * is no image or HDRStopProcessing came. crop gets the result's rectangle: x, y, width,
	 * height.
	 */
	public static synchronized int HDRProcess(int SX, int SY, int[] crop, boolean portrait, boolean mirrored)
	{
		if (fused == null || stopRequested)
			return 0;
		int w = portrait ? sy : sx;
		int h = portrait ? sx : sy;
		int[] argb = new int[w * h];
		if (!render(argb, 1, portrait, mirrored, false))
			return 0;
		byte[] nv21 = new byte[w * h * 3 / 2];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				int c = argb[y * w + x];
				int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
				nv21[y * w + x] = (byte) clamp(luma(r, g, b));
				if ((x & 1) == 0 && (y & 1) == 0)
				{
					int uv = w * h + (y >> 1) * w + x;
					nv21[uv] = (byte) clamp(0.5f * r - 0.419f * g - 0.081f * b + 128);
					nv21[uv + 1] = (byte) clamp(-0.169f * r - 0.331f * g + 0.5f * b + 128);
				}
			}
		crop[0] = 0;
		crop[1] = 0;
		crop[2] = w;
		crop[3] = h;
		return SwapHeap.SwapToHeap(nv21);
	}

	private static void setValues(int exp, int viv, int con, int micro)
	{
		exposure = exp;
		vividness = viv;
		contrast = con;
		microcontrast = micro;
	}

	private static float luma(float r, float g, float b)
	{
		return 0.299f * r + 0.587f * g + 0.114f * b;
	}

	private static void fuse(int nFrames)
	{
		int n = sx * sy;
		fused = new float[n * 3];
		for (int p = 0; p < n; p++)
		{
			float sw = 0, r = 0, g = 0, b = 0;
			for (int f = 0; f < nFrames; f++)
			{
				int c = frames[f][p];
				float fr = ((c >> 16) & 0xff) / 255f, fg = ((c >> 8) & 0xff) / 255f, fb = (c & 0xff) / 255f;
				float d = luma(fr, fg, fb) - 0.5f;
				// well-exposedness: a Gaussian around mid-grey, sigma 0.2
				float w = (float) Math.exp(-d * d / 0.08f) + 1e-6f;
				sw += w;
				r += w * fr;
				g += w * fg;
				b += w * fb;
			}
			fused[p * 3] = r / sw;
			fused[p * 3 + 1] = g / sw;
			fused[p * 3 + 2] = b / sw;
		}
		frames = null;
	}

	/** Blends the image with its 3x3 mean: a quarter for noise 1, half for noise 2. */
	private static void denoise(int noise)
	{
		if (noise <= 0)
			return;
		float k = Math.min(noise, 2) * 0.25f;
		float[] out = new float[fused.length];
		for (int y = 0; y < sy; y++)
			for (int x = 0; x < sx; x++)
				for (int ch = 0; ch < 3; ch++)
				{
					float sum = 0;
					int cnt = 0;
					for (int dy = -1; dy <= 1; dy++)
						for (int dx = -1; dx <= 1; dx++)
						{
							int yy = y + dy, xx = x + dx;
							if (yy >= 0 && yy < sy && xx >= 0 && xx < sx)
							{
								sum += fused[(yy * sx + xx) * 3 + ch];
								cnt++;
							}
						}
					int i = (y * sx + x) * 3 + ch;
					out[i] = (1 - k) * fused[i] + k * sum / cnt;
				}
		fused = out;
	}

	/** Box blur of the fused luma with the given radius, through a summed-area table. */
	private static void blurLuma(int radius)
	{
		double[] sat = new double[(sx + 1) * (sy + 1)];
		for (int y = 0; y < sy; y++)
		{
			double row = 0;
			for (int x = 0; x < sx; x++)
			{
				int p = (y * sx + x) * 3;
				row += luma(fused[p], fused[p + 1], fused[p + 2]);
				sat[(y + 1) * (sx + 1) + x + 1] = sat[y * (sx + 1) + x + 1] + row;
			}
		}
		blurredLuma = new float[sx * sy];
		for (int y = 0; y < sy; y++)
			for (int x = 0; x < sx; x++)
			{
				int x0 = Math.max(0, x - radius), x1 = Math.min(sx, x + radius + 1);
				int y0 = Math.max(0, y - radius), y1 = Math.min(sy, y + radius + 1);
				double s = sat[y1 * (sx + 1) + x1] - sat[y0 * (sx + 1) + x1] - sat[y1 * (sx + 1) + x0] + sat[y0 * (sx + 1) + x0];
				blurredLuma[y * sx + x] = (float) (s / ((x1 - x0) * (y1 - y0)));
			}
	}

	/**
	 * Renders the image scaled down by step into out: landscape (sx/step x sy/step), or portrait
	 * (sy/step wide, sx/step tall, the sensor image turned a quarter clockwise), mirrored left to
	 * right on request. With average, each output pixel is the mean of its step x step block.
	 * Returns false when stopped.
	 */
	private static boolean render(int[] out, int step, boolean portrait, boolean mirrored, boolean average)
	{
		float gain = (float) Math.pow(2, 2 * (-exposure / 100f) - 1);
		float sat = 2 * (-vividness / 100f);
		float slope = 0.5f + (-contrast / 100f);
		float detail = -microcontrast / 100f;
		int lw = sx / step, lh = sy / step;
		int w = portrait ? lh : lw, h = portrait ? lw : lh;
		int block = average ? step : 1;
		for (int v = 0; v < h; v++)
		{
			if (stopRequested && step == 1)
				return false;
			for (int u = 0; u < w; u++)
			{
				int uu = mirrored ? w - 1 - u : u;
				int lx = portrait ? v : uu;
				int ly = portrait ? lh - 1 - uu : v;
				float r = 0, g = 0, b = 0, bl = 0;
				for (int by = 0; by < block; by++)
					for (int bx = 0; bx < block; bx++)
					{
						int p = (ly * step + by) * sx + lx * step + bx;
						r += fused[p * 3];
						g += fused[p * 3 + 1];
						b += fused[p * 3 + 2];
						bl += blurredLuma[p];
					}
				float nb = block * block;
				r /= nb;
				g /= nb;
				b /= nb;
				bl /= nb;
				float l = luma(r, g, b);
				if (l < 1e-4f)
					r = g = b = l = 1e-4f;
				float target = Math.max(0.5f + ((l + detail * (l - bl)) * gain - 0.5f) * slope, 0);
				float ratio = target / l;
				r = target + sat * (r * ratio - target);
				g = target + sat * (g * ratio - target);
				b = target + sat * (b * ratio - target);
				out[v * w + u] = 0xff000000 | (clamp(r * 255) << 16) | (clamp(g * 255) << 8) | clamp(b * 255);
			}
		}
		return true;
	}

	static int clamp(float v)
	{
		return v < 0 ? 0 : (v > 255 ? 255 : (int) v);
	}
}
