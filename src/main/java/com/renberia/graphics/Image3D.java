package com.renberia.graphics;

import android.util.Log;

import java.io.File;

/**
 * Wrapper around the RenbeRia native layer.
 * 
 * Supports various stereoscopic 3D layouts.
 */
public class Image3D
{
	/**
	 * Quality runs from QUALITY_FASTEST (0) to QUALITY_BEST (10) and is passed unchanged to
	 * nativeCreateHandle.
	 */
	public static final int QUALITY_FASTEST = 0;
	public static final int QUALITY_BEST = 10;
	
	public static final int LAYOUT_2D = 0;
	public static final int LAYOUT_AB = 1;
	public static final int LAYOUT_ABQ = 2;
	public static final int LAYOUT_LR = 3;
	public static final int LAYOUT_LRQ = 4;
	public static final int LAYOUT_SDLRQ = 5;
	public static final int LAYOUT_S2D1LRQ = 6;
	public static final int LAYOUT_S4D1LRQ = 7;
	public static final int LAYOUT_SDABQ = 8;
	public static final int LAYOUT_S2D1ABQ = 9;
	public static final int LAYOUT_S4D1ABQ = 10;
	public static final int LAYOUT_SDLR = 11;
	public static final int LAYOUT_S2D1LR = 12;
	public static final int LAYOUT_S4D1LR = 13;
	public static final int LAYOUT_SDAB = 14;
	public static final int LAYOUT_S2D1AB = 15;
	public static final int LAYOUT_S4D1AB = 16;
	
	static String TAG = "Image3D";
	
	/**
	 * Load the native library 'renberia_sdk' on class initialization.
	 */
	static
	{
		// Runs at class initialization, so the library is loaded before any native method can be
		// called; if loading fails, the class cannot be used at all.
		System.loadLibrary("renberia_sdk");
	}

	long mHandle;
	/**
	 * With these defaults, getPixelAspectRatio returns 1.0 until setInputFormat is called.
	 */
	int mLayout = Image3D.LAYOUT_2D;
	int mWidth;
	int mHeight;
	int mTextureId;
	double mPixelAspectRatio = 1.0;
	boolean mRightFirst = false;
	boolean mIsOGLESTexture;

	/**
	 * Finds layout value from filename.
	 * @param inFilename - source filename
	 */
	public static int getLayoutFromFilename(String inFilename)
	{
		File f = new File(inFilename);
		String name = f.getName();
		// pos > 0 keeps a name starting with a dot whole, so ".LR" is not treated as having an
		// extension.
		int pos = name.lastIndexOf(".");
		if (pos > 0)
			name = name.substring(0, pos);
		Log.v(TAG,"getLayoutFromFilename " + name);
		
		// The "[3D]" prefix wins over any suffix, so "[3D]clip-AB.jpg" gives LAYOUT_LRQ.
		if (name.startsWith("[3D]"))
		{
			return LAYOUT_LRQ;
		}
		// Only the text after the last dash counts, so "trip-sd-LR.mp4" gives LAYOUT_LR; a dash at
		// position 0 is ignored.
		pos = name.lastIndexOf("-");
		if (pos > 0)
		{
			name = name.substring(pos+1);
			// Matching ignores case; "SD" and "SDLR" give the same layout, as do "22D1LRQ" and
			// "S2D1LRQ".
			if (name.equalsIgnoreCase("AB")) 
				return LAYOUT_AB;
			else if (name.equalsIgnoreCase("ABQ")) 
				return LAYOUT_ABQ;
			else if (name.equalsIgnoreCase("LR"))
				return LAYOUT_LR;
			else if (name.equalsIgnoreCase("LRQ")) 
				return LAYOUT_LRQ;
			else if (name.equalsIgnoreCase("SDLRQ")) 
				return LAYOUT_SDLRQ;
			else if (name.equalsIgnoreCase("S2D1LRQ")) 
				return LAYOUT_S2D1LRQ;
			else if (name.equalsIgnoreCase("22D1LRQ")) 
				return LAYOUT_S2D1LRQ;
			else if (name.equalsIgnoreCase("S4D1LRQ")) 
				return LAYOUT_S4D1LRQ;
			else if (name.equalsIgnoreCase("SDABQ")) 
				return LAYOUT_SDABQ;
			else if (name.equalsIgnoreCase("S2D1ABQ")) 
				return LAYOUT_S2D1ABQ;
			else if (name.equalsIgnoreCase("S4D1ABQ")) 
				return LAYOUT_S4D1ABQ;
			else if (name.equalsIgnoreCase("SD")) 
				return LAYOUT_SDLR;
			else if (name.equalsIgnoreCase("SDLR")) 
				return LAYOUT_SDLR;
			else if (name.equalsIgnoreCase("S2D1LR")) 
				return LAYOUT_S2D1LR;
			else if (name.equalsIgnoreCase("22D1LR")) 
				return LAYOUT_S2D1LR;
			else if (name.equalsIgnoreCase("S4D1LR")) 
				return LAYOUT_S4D1LR;
			else if (name.equalsIgnoreCase("SDAB")) 
				return LAYOUT_SDAB;
			else if (name.equalsIgnoreCase("S2D1AB")) 
				return LAYOUT_S2D1AB;
			else if (name.equalsIgnoreCase("S4D1AB")) 
				return LAYOUT_S4D1AB;
		}
		// Reached for a name with no dash or an unrecognised suffix.
		return LAYOUT_2D;
	}
	
	/**
	 * Get pixel aspect ratio coefficient for given layout (2.0 for AB and SDAB).
	 * @param inLayout - layout to query
	 */
	public static double getLayoutAspectRatio(int inLayout)
	{
		// For example, S4D1AB gives 1.25 and S2D1LR gives 1/1.5, about 0.667. Quarter layouts and
		// 2D fall through to 1.
		switch (inLayout)
		{
		case LAYOUT_AB:
		case LAYOUT_SDAB:
			return 2;
			
		case LAYOUT_LR:
		case LAYOUT_SDLR:
			return 0.5;
			
		case LAYOUT_S2D1AB:
			return 1.5;
		case LAYOUT_S4D1AB:
			return 1.25;
		case LAYOUT_S2D1LR:
			return 1 / 1.5;
		case LAYOUT_S4D1LR:
			return 1 / 1.25;
		}
		return 1;
	}
	
	/**
	 * RenbeRia SDK constructor.
	 * @param inMovieMode true to enable movie mode
	 * @param inQuality processor quality value from QUALITY_FASTEST QUALITY_BEST 
	 */
	public Image3D(boolean inMovieMode, int inQuality)
	{
		// A handle of 0 is what dispose treats as already released.
		mHandle = nativeCreateHandle(inMovieMode, inQuality);
	}
	
	/**
	 * Configure the input format.
	 * @param inWidth left input image (or video) width
	 * @param inHeight input height in pixels
	 * @param inLayout layout, one of LAYOUT_AB,LAYOUT_ABQ,LAYOUT_LR,LAYOUT_SDLR,... 
	 * @param inPixelAspectRatio input pixel aspect ratio
	 * @param inRightFirst true for Right/Left ordering
	 * @param inIsOGLESTexture true if the input is OpenGL ES texture 
	 */
	public void setInputFormat(int inWidth, int inHeight, int inLayout, double inPixelAspectRatio, boolean inRightFirst, boolean inIsOGLESTexture)
	{
		mWidth = inWidth;
		mHeight = inHeight;
		mLayout = inLayout;
		mRightFirst = inRightFirst;
		mIsOGLESTexture = inIsOGLESTexture;
		mPixelAspectRatio = inPixelAspectRatio;
		Log.v(TAG,"setInputFormat " + inWidth + "x" + inHeight);
		// The fields are stored first, so the getters report these values whatever the native
		// layer does with them.
		nativeSetInputFormat(mHandle, inWidth, inHeight, inLayout, inPixelAspectRatio, inRightFirst, inIsOGLESTexture);
	}

	/**
	 * Get the image processor aspect ratio coefficient.
	 */
	public double getPixelAspectRatio()
	{
		// For example, a pixel ratio of 1.2 with LAYOUT_S4D1LR gives 1.2 * 0.8 = 0.96.
		return mPixelAspectRatio * getLayoutAspectRatio(mLayout);
	}
	
	/**
	 * Disposes the SDK instance 
	 */
	public void dispose()
	{
		// Zeroing the handle lets dispose be called twice, and makes the finalizer a no-op after
		// an explicit dispose.
		if (mHandle != 0)
		{
			nativeReleaseHandle(mHandle);
			mHandle = 0;
		}
	}

	/**
	 * Finalizer also calls dispose()
	 */
	@Override
	public void finalize() 
	{
		dispose();
	} 

	/**
	 * Renders the given view with the given quadrilateral.
	 * @param inView view index (0-left, 1-right)
	 * @param inTexCoords source texture coordinates 
	 * @param inPositions phone display vertex texture coordinates
	 */
	public void render(int inView, float inPositions[], float inTexCoords[], int inMaskTex, float inMaskCoords[])
	{
		nativeRender(mHandle, inView, inPositions, inTexCoords, inMaskTex, inMaskCoords);
	}

	/**
	 * Get the input image (or video) width
	 */
	public int getImageWidth()
	{
		return mWidth;
	}
	
	/**
	 * Get the input image (or video) height
	 */
	public int getImageHeight()
	{
		return mHeight;
	}

	/**
	 * Sets new texture ID.
	 * @param inTextureID OpenGL ES texture ID
	 */
	public void updateTexture(int inTextureID, float[] inFrameMatrix, boolean in3D2D)
	{
		mTextureId = inTextureID;
		nativeUpdateTexture(mHandle, inTextureID, inFrameMatrix, in3D2D);
	}

	/**
	 * When texture is reloaded and OpenGL ES context is lost, this method should be called to empty the caches.
	 */
	public void onContextLost()
	{
		// After this, getImageWidth and getImageHeight return 0 until setInputFormat is called
		// again.
		mTextureId = 0;
		mWidth = 0;
		mHeight = 0;
		nativeOnContextLost(mHandle);
	}

	// package private access (callable only from other framework classes)
	// __________________________________________________________________________________________________
	
    native long nativeCreateHandle(boolean inMovieMode, int quality);
    native void nativeReleaseHandle(long inHandle);
    native void nativeOnContextLost(long inHandle);
	native void nativeUpdateTexture(long inHandle, int inTextureID, float[] inFrameMatrix, boolean in3D2D);
    native void nativeSetInputFormat(long inHandle, int inWidth, int inHeight, int inLayout, double aspectRatio, boolean inRightFirst, boolean inIsOGLESTexture);
	native void nativeRender(long inHandle, int inView, float[] positions, float texCoords[], int inMaskTex, float inMaskCoords[]);
}
