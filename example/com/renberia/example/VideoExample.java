/*
 * Plays a TextureView3D through one frame of a stereo video on a Robolectric activity. It attaches
 * a listener that keeps the SurfaceTexture the view hands out, then sets the input format from the
 * layout coded in the file name. It then makes the renderer calls a GL thread would make, in
 * order. The stored surface ties the two halves together, since the frame call passes back the
 * surface the listener received.
 */
package com.renberia.example;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;

import com.renberia.graphics.Image3D;
import com.renberia.view.TextureView3D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Shows a stereo video file in a TextureView3D as an app would, under Robolectric. Robolectric
 * runs no GL thread, so this plays its part: surface created, surface changed, a frame, a draw,
 * pause. The file name comes from -Dvideo (default trip-SDAB.mp4).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoExample
{
	static final String TAG = "VideoExample";

	SurfaceTexture mSurface;

	@Test
	public void showVideo()
	{
		// Only the name is used, to pick the layout; no file is opened here.
		String video = System.getProperty("video", "trip-SDAB.mp4");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TextureView3D view = new TextureView3D(activity);
		view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener()
		{
			public void onSurfaceTextureAvailable(SurfaceTexture inSurface, int inWidth, int inHeight)
			{
				Log.v(TAG, "onSurfaceTextureAvailable " + inWidth + "x" + inHeight);
				// Kept so the frame call below can pass the same surface back; it stays null until
				// the view makes its surface available.
				mSurface = inSurface;
			}

			public void onSurfaceTextureSizeChanged(SurfaceTexture inSurface, int inWidth, int inHeight)
			{
				Log.v(TAG, "onSurfaceTextureSizeChanged " + inWidth + "x" + inHeight);
			}

			public boolean onSurfaceTextureDestroyed(SurfaceTexture inSurface)
			{
				Log.v(TAG, "onSurfaceTextureDestroyed");
				return true;
			}

			public void onSurfaceTextureUpdated(SurfaceTexture inSurface)
			{
				Log.v(TAG, "onSurfaceTextureUpdated");
			}
		});
		activity.setContentView(view);

		int layout = Image3D.getLayoutFromFilename(video);
		Log.v(TAG, video + " has layout " + layout);
		// The size is fixed at 1920x1080 whatever file is named.
		view.setInputFormat(1920, 1080, layout, 1.0, false, true, Image3D.QUALITY_BEST);
		view.enable3D(true);
		view.setShowAll();

		// The GL thread's part
		view.onSurfaceCreated(null, null);
		view.onSurfaceChanged(null, 1280, 720);
		view.onFrameAvailable(mSurface);
		view.onDrawFrame(null);
		view.onPause();
	}
}
