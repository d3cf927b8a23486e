/*
 * Checks Image3D's static layout helpers and the way an instance drives its native layer, which
 * under Robolectric is ShadowImage3D logging each call. The native-call tests count log lines
 * through nativeCalls, so their expected counts assume the log holds only the current test's
 * calls.
 */
package com.renberia.graphics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Image3DTest
{
	/** The calls named inCall that the native-layer stand-in logged. */
	public static List<String> nativeCalls(String inCall)
	{
		// The trailing space in the prefix keeps a call name from matching a longer name that
		// starts with it.
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("renberia_sdk"))
			if (item.msg.startsWith(inCall + " "))
				calls.add(item.msg);
		return calls;
	}

	@Test
	public void layoutFromFilenameKnowsTheS4D1LeftRightSuffixes()
	{
		assertEquals(Image3D.LAYOUT_S4D1LR, Image3D.getLayoutFromFilename("clip-S4D1LR.mp4"));
		assertEquals(Image3D.LAYOUT_S4D1LRQ, Image3D.getLayoutFromFilename("clip-S4D1LRQ.mp4"));
	}

	@Test
	public void layoutFromFilenameReadsTheTextAfterTheLastDash()
	{
		// The text after the last dash is matched without regard to case, and the folder and
		// extension are ignored. A name with no extension still works, as "trip-SD" shows.
		assertEquals(Image3D.LAYOUT_LR, Image3D.getLayoutFromFilename("/sdcard/trip-sd-lr.MP4"));
		assertEquals(Image3D.LAYOUT_SDLR, Image3D.getLayoutFromFilename("trip-SD"));
		assertEquals(Image3D.LAYOUT_S2D1LRQ, Image3D.getLayoutFromFilename("trip-22D1LRQ.jpg"));
	}

	@Test
	public void layoutFromFilenamePrefixWinsOverSuffix()
	{
		// The bracketed prefix decides the layout; the AB suffix is not used.
		assertEquals(Image3D.LAYOUT_LRQ, Image3D.getLayoutFromFilename("[3D]clip-AB.jpg"));
	}

	@Test
	public void layoutFromFilenameFallsBackTo2D()
	{
		assertEquals(Image3D.LAYOUT_2D, Image3D.getLayoutFromFilename("holiday.mp4"));
		// A dash at the very start leaves no name before it, so its suffix is not taken, and an
		// unknown suffix falls back the same way.
		assertEquals(Image3D.LAYOUT_2D, Image3D.getLayoutFromFilename("-LR.mp4"));
		assertEquals(Image3D.LAYOUT_2D, Image3D.getLayoutFromFilename("trip-XYZ.mp4"));
	}

	@Test
	public void layoutAspectRatioPerFamily()
	{
		// Each AB family gives a ratio above 1 and the matching LR family its reciprocal: 2 and
		// 0.5, 1.5 and 1/1.5, 1.25 and 0.8.
		assertEquals(2.0, Image3D.getLayoutAspectRatio(Image3D.LAYOUT_SDAB), 1e-9);
		assertEquals(0.5, Image3D.getLayoutAspectRatio(Image3D.LAYOUT_LR), 1e-9);
		assertEquals(1.5, Image3D.getLayoutAspectRatio(Image3D.LAYOUT_S2D1AB), 1e-9);
		assertEquals(1 / 1.5, Image3D.getLayoutAspectRatio(Image3D.LAYOUT_S2D1LR), 1e-9);
		assertEquals(1.25, Image3D.getLayoutAspectRatio(Image3D.LAYOUT_S4D1AB), 1e-9);
		assertEquals(0.8, Image3D.getLayoutAspectRatio(Image3D.LAYOUT_S4D1LR), 1e-9);
		assertEquals(1.0, Image3D.getLayoutAspectRatio(Image3D.LAYOUT_LRQ), 1e-9);
	}

	@Test
	public void pixelAspectRatioFollowsTheInputFormat()
	{
		Image3D image = new Image3D(false, Image3D.QUALITY_FASTEST);
		assertEquals(1.0, image.getPixelAspectRatio(), 1e-9);
		image.setInputFormat(1920, 1080, Image3D.LAYOUT_S4D1LR, 1.2, false, false);
		// 0.96 is the layout's ratio of 0.8 times the 1.2 passed in.
		assertEquals(0.96, image.getPixelAspectRatio(), 1e-9);
	}

	@Test
	public void processorRendersThroughTheNativeLayer()
	{
		Image3D image = new Image3D(true, Image3D.QUALITY_BEST);
		image.setInputFormat(1920, 1080, Image3D.LAYOUT_LR, 1.0, false, true);
		image.updateTexture(7, new float[16], true);
		float[] quad = { -1, -1, 1, -1, 1, 1, -1, 1 };
		image.render(1, quad, new float[] { 0, 0, 1, 0, 1, 1, 0, 1 }, 0, quad);
		// finalize is called directly so the release can be counted without waiting for the
		// garbage collector.
		image.finalize();
		assertEquals(1, nativeCalls("updateTexture").size());
		assertEquals(1, nativeCalls("render").size());
		assertEquals(1, nativeCalls("releaseHandle").size());
	}

	@Test
	public void contextLostEmptiesTheSize()
	{
		Image3D image = new Image3D(false, Image3D.QUALITY_FASTEST);
		image.setInputFormat(1920, 1080, Image3D.LAYOUT_LR, 1.0, false, false);
		image.onContextLost();
		assertEquals(0, image.getImageWidth());
		assertEquals(0, image.getImageHeight());
	}

	@Test
	public void disposeTwiceReleasesOnce()
	{
		Image3D image = new Image3D(false, Image3D.QUALITY_FASTEST);
		image.dispose();
		image.dispose();
		// The second dispose must not release the handle again.
		assertEquals(1, nativeCalls("releaseHandle").size());
	}
}
