/*
 * Drives GLSurfaceView3D by hand, as its GL thread would, and checks which views it asks the
 * Renderer3D to draw for each 3D mode. Recorder takes the app renderer's place: it notes the size
 * and each view requested. Its onUpdateFrame3D answer tells the view whether the frame is already
 * in the output format. setUp creates the context and sets the renderer before the surface calls,
 * so every test starts from a created 800x480 surface.
 */
package com.renberia.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import com.renberia.hardware.Display3D;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;

@RunWith(RobolectricTestRunner.class)
public class GLSurfaceView3DTest
{
	/** Records the views it is asked to draw. */
	static class Recorder implements GLSurfaceView3D.Renderer3D
	{
		boolean mPreformatted;
		List<Integer> mViews = new ArrayList<>();
		String mSize;

		public void onSurfaceCreated3D(EGLConfig inConfig)
		{
		}

		public void onSurfaceChanged3D(int inW, int inH)
		{
			mSize = inW + "x" + inH;
		}

		public boolean onUpdateFrame3D(int inMode)
		{
			// True tells the view the frame needs no composing, so it asks for a single view named
			// after the display mode.
			return mPreformatted;
		}

		public void onDrawFrame3D(int inMode)
		{
			mViews.add(inMode);
		}
	}

	GLSurfaceView3D mView;
	Recorder mRecorder = new Recorder();

	@Before
	public void setUp()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		mView = new GLSurfaceView3D(activity);
		mView.createContext();
		mView.setRenderer3D(mRecorder);
		activity.setContentView(mView);
		mView.onSurfaceCreated(null, null);
		mView.onSurfaceChanged(null, 800, 480);
	}

	List<Integer> drawFrame()
	{
		// The recorder's own list is returned and is cleared on the next call, so read it before
		// drawing again.
		mRecorder.mViews.clear();
		mView.onDrawFrame(null);
		return mRecorder.mViews;
	}

	@Test
	public void anaglyphDrawsLeftToTheWindowAndRightThroughTheFBO()
	{
		mView.enable3D(true);
		// Enabling 3D without forcing a mode lands on ANAGLYPH, the mode the display reports
		// afterwards.
		assertEquals(Arrays.asList(GLSurfaceView3D.VIEW_LEFT, GLSurfaceView3D.VIEW_RIGHT), drawFrame());
		assertEquals("800x480", mRecorder.mSize);
		assertEquals(Display3D.ANAGLYPH, mView.mDisplay3D.get3DMode());
	}

	@Test
	public void disabledDrawsOne2DView()
	{
		mView.enable3D(true);
		drawFrame();
		mView.enable3D(false);
		assertEquals(Arrays.asList(GLSurfaceView3D.VIEW_2D), drawFrame());
	}

	@Test
	public void sideBySideDrawsLeftThenRight()
	{
		mView.force3DMode(Display3D.LEFT_RIGHT_SQUASH);
		assertEquals(Arrays.asList(GLSurfaceView3D.VIEW_LEFT, GLSurfaceView3D.VIEW_RIGHT), drawFrame());
	}

	@Test
	public void interlacedComposesThroughTheFBOWithTheMask()
	{
		mView.force3DMode(Display3D.VERTICAL_INTERLACED);
		assertEquals(Arrays.asList(GLSurfaceView3D.VIEW_LEFT, GLSurfaceView3D.VIEW_RIGHT), drawFrame());
		// Composing an interlaced frame allocates the FBO texture and a mask texture; both are
		// checked to be non-zero, since 0 names no texture in GL.
		assertNotEquals(0, mView.mFBOTexture);
		assertNotEquals(0, mView.getMaskTexture());
	}

	@Test
	public void preformattedFrameDrawsOneViewForTheMode()
	{
		mRecorder.mPreformatted = true;
		mView.force3DMode(Display3D.VERTICAL_INTERLACED);
		assertEquals(Arrays.asList(GLSurfaceView3D.VIEW_VERTICAL_INTERLACED), drawFrame());
		// A preformatted frame never allocates the FBO.
		assertEquals(0, mView.mFBOTexture);
		mView.force3DMode(Display3D.LEFT_RIGHT_SQUASH);
		assertEquals(Arrays.asList(GLSurfaceView3D.VIEW_LEFT_RIGHT_SQUASH), drawFrame());
	}

	@Test
	public void newContextForgetsTheOldComposeProgram()
	{
		mView.force3DMode(Display3D.VERTICAL_INTERLACED);
		drawFrame();
		mView.onSurfaceCreated(null, null);
		// A second onSurfaceCreated means a new GL context, where the old program id is not valid,
		// so mComposeProg must read 0 again.
		assertEquals(0, mView.mComposeProg);
	}

	@Test
	public void pauseTellsTheDisplayAndTheNextFrameSetsItsModeAgain()
	{
		List<String> calls = new ArrayList<>();
		// This Display3D records mode changes and pauses instead of acting on them.
		mView.mDisplay3D = new Display3D()
		{
			@Override
			public void set3DMode(int inMode)
			{
				calls.add("set3DMode " + inMode);
			}

			@Override
			public void onViewPaused()
			{
				calls.add("paused");
			}
		};
		mView.force3DMode(Display3D.ANAGLYPH);
		drawFrame();
		mView.onPause();
		drawFrame();
		// The mode is set on the first frame and, after the pause, set again on the next frame.
		assertEquals(Arrays.asList("set3DMode 4", "paused", "set3DMode 4"), calls);
	}
}
