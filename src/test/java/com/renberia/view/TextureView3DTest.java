/*
 * Checks which SurfaceTextureListener callbacks TextureView3D makes as its GL-thread methods are
 * called, and that a frame reaches Image3D's native layer once. setUp gives every test a 3D view
 * with an SDAB input and an 800x480 surface. The listener records each callback and keeps the
 * surface it is handed, which the frame tests pass back.
 */
package com.renberia.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.renberia.graphics.Image3D;
import com.renberia.graphics.Image3DTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextureView3DTest {
	TextureView3D mView;
	List<String> mCalls = new ArrayList<>();
	SurfaceTexture mSurface;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		mView = new TextureView3D(activity);
		mView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			public void onSurfaceTextureAvailable(SurfaceTexture inSurface, int inWidth, int inHeight) {
				// Set during setUp's surface calls; the frame tests depend on it not being null.
				mSurface = inSurface;
				mCalls.add("available " + inWidth + "x" + inHeight);
			}
			public void onSurfaceTextureSizeChanged(SurfaceTexture inSurface, int inWidth, int inHeight) {
				mCalls.add("size " + inWidth + "x" + inHeight);
			}
			public boolean onSurfaceTextureDestroyed(SurfaceTexture inSurface) {
				mCalls.add("destroyed");
				return true;
			}
			public void onSurfaceTextureUpdated(SurfaceTexture inSurface) {
				mCalls.add("updated");
			}
		});
		activity.setContentView(mView);
		mView.setInputFormat(1920, 1080, Image3D.LAYOUT_SDAB, 1.0, false, true, Image3D.QUALITY_BEST);
		mView.enable3D(true);
		mView.onSurfaceCreated(null, null);
		mView.onSurfaceChanged(null, 800, 480);
	}

	@Test
	public void streamsAFrameIntoTheImage() {
		mView.onFrameAvailable(mSurface);
		mView.onDrawFrame(null);
		mView.onPause();
		// The first two entries come from setUp: the surface becomes available with the first
		// size, and that size is also reported as a size change.
		assertEquals(Arrays.asList("available 800x480", "size 800x480", "updated", "destroyed"), mCalls);
		assertEquals(1, Image3DTest.nativeCalls("updateTexture").size());
		assertEquals(1, Image3DTest.nativeCalls("render").size());
	}

	@Test
	public void resizeReportsOnlyTheSizeChange() {
		mCalls.clear();
		mView.onSurfaceChanged(null, 480, 800);
		// A later size change does not make the surface available again.
		assertEquals(Arrays.asList("size 480x800"), mCalls);
	}

	@Test
	public void frameIsUpdatedOnceOverTwoDraws() {
		mCalls.clear();
		mView.onFrameAvailable(mSurface);
		mView.onDrawFrame(null);
		mView.onDrawFrame(null);
		// Only a new frame counts as an update; the second draw, with no frame in between, reports
		// nothing.
		assertEquals(Arrays.asList("updated"), mCalls);
	}
}
