package com.renberia.graphics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Image3DTest
{
	@Test
	public void layoutFromFilenameKnowsTheS4D1LeftRightSuffixes()
	{
		assertEquals(Image3D.LAYOUT_S4D1LR, Image3D.getLayoutFromFilename("clip-S4D1LR.mp4"));
		assertEquals(Image3D.LAYOUT_S4D1LRQ, Image3D.getLayoutFromFilename("clip-S4D1LRQ.mp4"));
	}
}
