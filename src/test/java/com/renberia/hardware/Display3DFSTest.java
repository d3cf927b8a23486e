/*
 * Checks that Display3DFS mirrors its 3D mode into a one-line file, writing "1" when the barrier
 * is to be on and "0" when off. It also checks that the in-memory flag changes only on a
 * successful write. Each test points the display at a file in a fresh temporary folder.
 */
package com.renberia.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Display3DFSTest
{
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	static String read(File inFile) throws Exception
	{
		// Decodes with the platform default charset, which is enough for a single digit and a
		// newline.
		return new String(Files.readAllBytes(inFile.toPath()));
	}

	@Test
	public void landscapeModeSwitchesTheBarrierOn() throws Exception
	{
		File file = new File(mFolder.getRoot(), "enable-3d");
		Display3DFS display = new Display3DFS(file, Display3D.VERTICAL_INTERLACED, Display3D.MODE_2D, false);
		display.set3DMode(Display3D.VERTICAL_INTERLACED);
		assertEquals("1\n", read(file));
		display.set3DMode(Display3D.ANAGLYPH);
		assertEquals("0\n", read(file));
		// DEFAULT resolves to the mode given second to the constructor, here VERTICAL_INTERLACED,
		// so the barrier is switched on again.
		display.set3DMode(Display3D.DEFAULT);
		assertEquals("1\n", read(file));
		assertEquals(Display3D.VERTICAL_INTERLACED, display.get3DMode());
	}

	@Test
	public void pauseSwitchesTheBarrierOffOnlyWhenOn() throws Exception
	{
		File file = new File(mFolder.getRoot(), "enable-3d");
		Display3DFS display = new Display3DFS(file, Display3D.VERTICAL_INTERLACED, Display3D.MODE_2D, false);
		display.onViewPaused();
		// With the barrier never switched on, pausing writes nothing, so the file is never
		// created.
		assertFalse(file.exists());
		display.set3DMode(Display3D.VERTICAL_INTERLACED);
		display.onViewPaused();
		assertEquals("0\n", read(file));
	}

	@Test
	public void failedWriteKeepsTheBarrierState()
	{
		File file = new File(mFolder.getRoot(), "enable-3d");
		Display3DFS display = new Display3DFS(file, Display3D.VERTICAL_INTERLACED, Display3D.MODE_2D, false);
		display.set3DMode(Display3D.VERTICAL_INTERLACED);
		// Replacing the file with a directory of the same name makes the next write fail.
		assertTrue(file.delete() && file.mkdir());
		display.set3DMode(Display3D.MODE_2D);
		assertTrue(display.mBarrierOn);
	}
}
