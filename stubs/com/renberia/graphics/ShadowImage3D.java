/*
 * Answers Image3D's native methods by logging each call under the tag the tests count, drawing
 * nothing; handles come from a static counter starting at 1.
 */
package com.renberia.graphics;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

/**
 * Stand-in for the native library renberia_sdk (an OpenGL ES renderer, not rebuilt here): a
 * Robolectric shadow of Image3D's six native methods. It hands out handles and logs each call
 * under the tag "renberia_sdk"; it draws nothing.
 */
@Implements(Image3D.class)
public class ShadowImage3D
{
	static final String TAG = "renberia_sdk";
	static long sNextHandle = 0;

	@Implementation
	protected long nativeCreateHandle(boolean inMovieMode, int inQuality)
	{
		long handle = ++sNextHandle;
		Log.v(TAG, "createHandle " + handle + " movieMode=" + inMovieMode + " quality=" + inQuality);
		return handle;
	}

	@Implementation
	protected void nativeReleaseHandle(long inHandle)
	{
		Log.v(TAG, "releaseHandle " + inHandle);
	}

	@Implementation
	protected void nativeOnContextLost(long inHandle)
	{
		Log.v(TAG, "onContextLost " + inHandle);
	}

	@Implementation
	protected void nativeUpdateTexture(long inHandle, int inTextureID, float[] inFrameMatrix, boolean in3D2D)
	{
		Log.v(TAG, "updateTexture " + inHandle + " texture=" + inTextureID + " 3D=" + in3D2D);
	}

	@Implementation
	protected void nativeSetInputFormat(long inHandle, int inWidth, int inHeight, int inLayout, double inAspectRatio, boolean inRightFirst, boolean inIsOGLESTexture)
	{
		Log.v(TAG, "setInputFormat " + inHandle + " " + inWidth + "x" + inHeight + " layout=" + inLayout);
	}

	@Implementation
	protected void nativeRender(long inHandle, int inView, float[] inPositions, float[] inTexCoords, int inMaskTex, float[] inMaskCoords)
	{
		Log.v(TAG, "render " + inHandle + " view=" + inView + " quad=" + Arrays.toString(inPositions) + " mask=" + inMaskTex);
	}
}
