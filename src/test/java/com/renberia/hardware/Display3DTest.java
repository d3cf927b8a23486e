/*
 * Checks which Display3D create returns when there is no device switch, and which modes a display
 * reports as supported.
 */
package com.renberia.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Display3DTest
{
	@Test
	public void createGivesTheAnaglyphDisplayWithoutTheSwitch()
	{
		Display3D display = Display3D.create(null);
		assertEquals(Display3D.class, display.getClass());
		assertEquals(Display3D.MODE_2D, display.get3DMode());
		// On this display DEFAULT resolves to ANAGLYPH, even though the display starts in MODE_2D.
		display.set3DMode(Display3D.DEFAULT);
		assertEquals(Display3D.ANAGLYPH, display.get3DMode());
		assertFalse(display.isRightViewFirst());
	}

	@Test
	public void supportsAnaglyph2DAndTheDefaultOnly()
	{
		// The file is never written here, since no mode is set.
		Display3D display = new Display3DFS(new File("unused"), Display3D.VERTICAL_INTERLACED, Display3D.MODE_2D, false);
		assertTrue(display.is3DModeSupported(Display3D.ANAGLYPH));
		assertTrue(display.is3DModeSupported(Display3D.MODE_2D));
		// VERTICAL_INTERLACED is supported as the constructor's default mode; the two modes below
		// are not.
		assertTrue(display.is3DModeSupported(Display3D.VERTICAL_INTERLACED));
		assertFalse(display.is3DModeSupported(Display3D.HORIZONTAL_INTERLACED));
		assertFalse(display.is3DModeSupported(Display3D.LEFT_RIGHT_SQUASH));
	}
}
