/*
 * Checks where ImageView3D places its quad and what it hands Image3D's native render call, by
 * playing the GL thread on a view in a real activity. Positions are read back from mPositions as
 * x,y corner pairs in GL clip space. Render calls are counted from the shadow's log.
 */
package com.renberia.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import com.renberia.graphics.Image3D;
import com.renberia.graphics.Image3DTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageView3DTest {
	ImageView3D newView(int inWidth, int inHeight, int inLayout) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageView3D view = new ImageView3D(activity);
		activity.setContentView(view);
		// A zero width skips the input format, leaving the view with nothing to draw.
		if (inWidth > 0)
			view.setInputFormat(inWidth, inHeight, inLayout, 1.0, false, false, false, Image3D.QUALITY_BEST);
		return view;
	}

	/** Plays the GL thread: a new 800x480 surface, then inCount frames. */
	void drawFrames(ImageView3D inView, int inCount) {
		inView.onSurfaceCreated(null, null);
		inView.onSurfaceChanged(null, 800, 480);
		for (int i = 0; i < inCount; i++)
			inView.onDrawFrame(null);
	}

	@Test
	public void fillViewFillsTheNarrowerAxis() {
		// 1920x1080 LR is 960 wide: in 800x480 x fills the view and y goes past it
		ImageView3D view = newView(1920, 1080, Image3D.LAYOUT_LR);
		view.setFillView();
		drawFrames(view, 1);
		// The LR view's 960x1080 against 800x480 gives y = (1080/960) × (800/480) = 1.875 while x
		// stays at 1.
		assertArrayEquals(new float[] { -1, -1.875f, 1, -1.875f, 1, 1.875f, -1, 1.875f }, view.mPositions, 1e-4f);
		assertEquals(1, Image3DTest.nativeCalls("render").size());
	}

	@Test
	public void firstInterlacedFrameIsRenderedWithTheMask() {
		ImageView3D view = newView(1920, 1080, Image3D.LAYOUT_LR);
		view.force3DMode(2);
		drawFrames(view, 2);
		List<String> renders = Image3DTest.nativeCalls("render");
		assertEquals(2, renders.size());
		// Everything from the last " mask=" on is compared, so the texture id is checked without
		// parsing it.
		String mask = renders.get(0).substring(renders.get(0).lastIndexOf(" mask="));
		assertNotEquals(" mask=0", mask);
		assertEquals(mask, renders.get(1).substring(renders.get(1).lastIndexOf(" mask=")));
	}

	@Test
	public void showAllFitsAWideImageToTheWidth() {
		ImageView3D view = newView(1920, 1080, Image3D.LAYOUT_2D);
		view.setShowAll();
		drawFrames(view, 1);
		assertEquals(-1, view.mPositions[0], 1e-4f);
		// 1920x1080 is wider than 800x480, so x spans ±1 and y = (1080/1920) × (800/480) = 0.9375.
		assertEquals(-0.9375f, view.mPositions[1], 1e-4f);
	}

	@Test
	public void showAllFitsATallImageToTheHeight() {
		ImageView3D view = newView(1080, 1920, Image3D.LAYOUT_2D);
		view.setShowAll();
		drawFrames(view, 1);
		// For this tall image y spans ±1 and x = (1080/1920) × (480/800) = 0.3375.
		assertEquals(-0.3375f, view.mPositions[0], 1e-4f);
		assertEquals(-1, view.mPositions[1], 1e-4f);
	}

	@Test
	public void explicitZoomScalesBothAxes() {
		ImageView3D view = newView(1920, 1080, Image3D.LAYOUT_2D);
		view.setZoom(0.0005);
		drawFrames(view, 1);
		// The expected corners match 1920 × 0.0005 = 0.96 across and 1080 × 0.0005 × 800/480 = 0.9
		// down.
		assertEquals(-0.96f, view.mPositions[0], 1e-4f);
		assertEquals(-0.9f, view.mPositions[1], 1e-4f);
	}

	@Test
	public void nothingIsRenderedBeforeTheInputFormat() {
		drawFrames(newView(0, 0, 0), 1);
		assertEquals(0, Image3DTest.nativeCalls("render").size());
	}
}
