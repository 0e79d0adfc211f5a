/*
 * Stand-in for the device's cameras (android.hardware.Camera) under Robolectric: reports a back
 * and a front camera, and takePicture hands the JPEG callback a picture of a fixed synthetic scene
 * whose brightness spans ten stops (dark on the left, bright on the right, textured, in coloured
 * bands), exposed at the picture size and exposure compensation set in the parameters.
 * Registered with shadows= in robolectric.properties.
 */
package com.branetor.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class ShadowSceneCamera extends ShadowCamera
{
	@RealObject
	private Camera camera;

	@Implementation
	protected static int getNumberOfCameras()
	{
		return 2;
	}

	@Implementation
	protected static void getCameraInfo(int cameraId, Camera.CameraInfo info)
	{
		info.facing = cameraId == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
		info.orientation = cameraId == 0 ? 90 : 270;
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg)
	{
		if (shutter != null)
			shutter.onShutter();
		if (jpeg == null)
			return;
		Camera.Parameters p = getParameters();
		Camera.Size size = p.getPictureSize();
		double exposure = Math.pow(2, p.getExposureCompensation() * p.getExposureCompensationStep());
		jpeg.onPictureTaken(scene(size.width, size.height, exposure), camera);
	}

	/** The scene exposed by the given factor, gamma 2.2, as a JPEG. */
	private static byte[] scene(int w, int h, double exposure)
	{
		int[] argb = new int[w * h];
		double[][] bands = { { 1.0, 0.55, 0.45 }, { 0.5, 1.0, 0.6 }, { 0.55, 0.6, 1.0 } };
		int cell = Math.max(2, w / 16);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				double radiance = 0.18 * Math.pow(2, -5 + 10.0 * x / w) * ((((x / cell) + (y / cell)) & 1) == 0 ? 1.3 : 0.7);
				double[] tint = bands[Math.min(2, 3 * y / h)];
				int c = 0xff000000;
				for (int ch = 0; ch < 3; ch++)
				{
					double v = Math.pow(Math.min(1, radiance * tint[ch] * exposure), 1 / 2.2);
					c |= ((int) Math.round(v * 255)) << (16 - 8 * ch);
				}
				argb[y * w + x] = c;
			}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
