package com.renberia.hardware;

import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;

/**
 *  Display adapter class provides display initialization methods.
 *  Default implementation uses anaglyph as its default 3D mode.
 */
public class Display3D
{
	public static final int DEFAULT = -1;
	
	/**
	 * The mode specifies one view on 3D surface
	 */
	public static final int MODE_2D = 0;
	
	/**
	 * The mode specifies Left-Right interleaved image 3D mode
	 */
	public static final int LEFT_RIGHT_SQUASH = 1;
	
	/**
	 * The mode specifies Vertically interleaved display mode
	 */
	public static final int VERTICAL_INTERLACED = 2;

	/**
	 * The mode specifies Horizontally interleaved display mode
	 */
	public static final int HORIZONTAL_INTERLACED = 3;

	public static final int ANAGLYPH = 4;
	
	static final String TAG = "Display3D";

	int m3DMode;
	
	protected Display3D()
	{
		Log.v(TAG,"Creating Display3D");
		// Starts in 2D until set3DMode is called.
		m3DMode = MODE_2D;
	}
	
	/**
	 * Factory method that depending on display type returns
	 * class with required capabilities
	 */
	public static Display3D create(SurfaceHolder inHolder)
	{
		// If this sysfs switch exists, the barrier display is used with VERTICAL_INTERLACED (2)
		// for landscape, MODE_2D (0) for portrait, and left-first ordering.
		File file = new File("/sys/class/enable3d/enable-3d");
		if (file.exists())
			return new Display3DFS(file, VERTICAL_INTERLACED, MODE_2D, false);
		return new Display3D();
	}
	
	public boolean is3DModeSupported(int inMode)
	{
		// Anaglyph and 2D are always reported as supported; any other mode is supported only if it
		// is the default.
		return (inMode == Display3D.ANAGLYPH) || (inMode == Display3D.MODE_2D) || (inMode == getDefault3DMode());
	}
	
	/**
	 * Sets the 3D display mode
	 * @param inMode 
	 */
	public void set3DMode(int inMode)
	{		
		// DEFAULT (-1) is resolved here, so passing it never stores -1. The log below shows the
		// requested value, not the resolved one.
		if (inMode == Display3D.DEFAULT)
			m3DMode = getDefault3DMode();
		else
			m3DMode = inMode;
		Log.v(TAG,"set3DMode " + inMode);
	}
	
	/**
	 * Returns the default 3D display mode
	 */
	public int getDefault3DMode()
	{		
		return Display3D.ANAGLYPH;
	}
	
	/**
	 * This method should be called when view with display is paused. 
	 */
	public void onViewPaused() 
	{
	}
	
	/**
	 * Returns current display 3D mode
	 */
	public int get3DMode() { return m3DMode; }

	/**
	 * Returns true if right view should be rendered first 
	 */
	public boolean isRightViewFirst() { return false; }
}
