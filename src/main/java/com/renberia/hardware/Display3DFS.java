package com.renberia.hardware;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Package-private; it is created only through Display3D.create.
 */
class Display3DFS extends Display3D
{
	int mPortraitMode; 
	int mLandscapeMode;
	boolean mRightViewFirst;
	boolean mBarrierOn;
	File mFile;
	
	static final String TAG = "Display3DFS";

	/**
	 * Sets up the class to control display driver with sysfs switch file.
	 * @param inFile file in sysfs, where '1' is barrier/glasses enabled and '0' is 2D mode 
	 * @param inLandscapeMode mode for landscape orientation
	 * @param inPortraitMode mode for portrait orientation
	 * @param inRightViewFirst true for displays that require right-first ordering
	 */
	public Display3DFS(File inFile, int inLandscapeMode, int inPortraitMode, boolean inRightViewFirst)
	{
		Log.v(TAG,"Creating Display3DFS " + inFile.getAbsolutePath());
		mFile = inFile;
		mLandscapeMode = inLandscapeMode;
		mPortraitMode = inPortraitMode;
		mRightViewFirst = inRightViewFirst;
		mBarrierOn = false;
	}
	
	void setBarrier(boolean inOn)
	{
	    try 
	    {
			FileWriter fw = new FileWriter(mFile.getAbsolutePath());
			BufferedWriter bw = new BufferedWriter(fw);
		    String value = inOn ? "1\n" : "0\n";
		    Log.v(TAG,"Writing " + value);
			bw.write(value);
			bw.close();
			// Updated only after a successful write, so after an IOException mBarrierOn still
			// holds the previous state and the failure is only logged.
			mBarrierOn = inOn;
		} 
	    catch (IOException e) 
	    {
			Log.v(TAG, "Could not switch 3D mode:" + e);
		}
	}
	
	/**
	 * Sets the 3D display mode
	 * @param inMode 
	 */
	@Override
	public void set3DMode(int inMode)
	{	
		super.set3DMode(inMode);
		// Runs after super so that DEFAULT has already been resolved. Every mode other than the
		// landscape mode, anaglyph included, writes "0".
		setBarrier(m3DMode == mLandscapeMode);
	}

	/**
	 * This method should be called when view with display is paused. 
	 */
	@Override
	public void onViewPaused() 
	{
		// Writes only when the barrier is known to be on, so pausing in 2D does not touch the
		// sysfs file.
		if (mBarrierOn)
			setBarrier(false);
	}
	
	/**
	 * Returns the default 3D display mode
	 */
	@Override
	public int getDefault3DMode()
	{		
		return mLandscapeMode;
	}

	/**
	 * Returns true if right view should be rendered first 
	 */
	@Override
	public boolean isRightViewFirst() { return mRightViewFirst; }
}
