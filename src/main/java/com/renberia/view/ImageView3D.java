package com.renberia.view;

import android.content.Context;
import android.opengl.GLES20;
import android.util.AttributeSet;

import com.renberia.graphics.Image3D;
import com.renberia.opengl.GLSurfaceView3D;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Displays one Image3D as a single quad; the position, texture and mask arrays are rebuilt only
 * when marked dirty or when the display 3D mode changes.
 */
public class ImageView3D extends GLSurfaceView3D implements GLSurfaceView3D.Renderer3D {

	static final int FIT_SHOW_ALL = 0;
	static final int FIT_FILL_VIEW = 1;
	static final int FIT_EXPLICIT_ZOOM = 2;
	static final int FIT_EXPLICIT_MAP = 3;
	
	protected Image3D mImage;
	protected int mFit = FIT_SHOW_ALL;
	protected float[] mPositions;
	protected float[] mTexCoords;
	protected float[] mMaskCoords;
	protected boolean mRectsDirty = true;
	protected double mExplicitZoom = 1.0;
	
	boolean mMovieMode = false;
	int mQuality = -1;
	
	static String TAG = "ImageView3D";

	public ImageView3D(Context context) {
		super(context);
		initContext();
	}

	public ImageView3D(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		initContext();
	}

	public ImageView3D(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initContext();
	}
	
    void initContext() {
    	setRenderer3D(this);
		createContext(5, 6, 5, 0, 0, 0);
        // render only when requested
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }
    
	/**
     * Create the internal image object. If the movie mode or quality have changed,
     * destroys the internal image object and creates a new one.
     */
    public void setInputFormat(int inWidth, int inHeight, int inLayout, double inPixelAspectRatio, 
    		boolean inRightFirst, boolean inIsOGLESTexture, boolean inMovieMode, int inQuality) {
    	// The image object is rebuilt only when it is missing or movie mode or quality change;
    	// other format changes reuse it.
    	if (mImage == null || mMovieMode != inMovieMode || mQuality != inQuality) {
    		if (mImage != null) {
    			mImage.dispose();
    		}
        	mImage = new Image3D(inMovieMode, inQuality);
    	}
    	mMovieMode = inMovieMode;
    	mQuality = inQuality;
    	mImage.setInputFormat(inWidth, inHeight, inLayout, inPixelAspectRatio, inRightFirst, inIsOGLESTexture);
    	mRectsDirty = true;
    }
    
    /**
     * Zoom image currently displayed to its maximum zoom, preserving image aspect ratio. 
     * The entire image is visible.
     */
    public void setShowAll() {
    	mFit = FIT_SHOW_ALL;
		mRectsDirty = true;
    	requestRender();
    }
    
    /**
     * Zoom image currently displayed to fill entire view, preserving image aspect ratio. 
     * Some the image may not be visible.
     */
    public void setFillView() {
    	mFit = FIT_FILL_VIEW;
		mRectsDirty = true;
		requestRender();
	}
	
    /**
     * Compute zoom value for show all mode.
     * 
     * @return  zoom
     */
    public double getShowAllZoom() {
    	double w = mImage.getPixelAspectRatio() * mImage.getImageWidth();
    	double h =  mImage.getImageHeight();
    	double z = 1.0;
    	// Zero or negative image or window sizes leave zoom at 1.0. Zoom is in view-width units,
    	// so x extent is zoom*w and y extent is zoom*h*W/H.
    	if (!(w <= 0.0) && !(h <= 0.0) && mWindowWidth >= 1 && mWindowHeight >= 1) {
			// The wider axis decides. For a 1920x1080 image in a 1000x1000 view, 1920000 >
			// 1080000, so z=1/1920, x spans [-1,1] and y spans [-0.5625,0.5625].
			if (w * mWindowHeight > h * mWindowWidth) {
				z = 1.0 / w;
			} else {
				z = mWindowHeight / (h * mWindowWidth);
			}
    	}
    	return z;
    }
    
    /**
     * Compute zoom value for fill view mode.
     * 
     * @return  zoom
     */
    public double getFillViewZoom() {
    	double w = mImage.getPixelAspectRatio() * mImage.getImageWidth();
    	double h =  mImage.getImageHeight();
    	double z = 1.0;
    	if (!(w <= 0.0) && !(h <= 0.0) && mWindowWidth >= 1 && mWindowHeight >= 1) {
			// The narrower axis fills the view, so the other axis goes past [-1,1] and is clipped.
			if (w * mWindowHeight > h * mWindowWidth) {
				z = mWindowHeight / (h * mWindowWidth);
			} else {
				z = 1.0 / w;
			}
    	}
    	return z;
    }
    
    /**
     * Zoom image currently displayed to specified zoom. The same zoom value is
     * applied to preserve image aspect ratio. 
     * 
     * @param  inZoom  zoom
     */
    public void setZoom(double inZoom) {
    	mFit = FIT_EXPLICIT_ZOOM;
    	mExplicitZoom = inZoom;
		mRectsDirty = true;
		requestRender();
    }
	
    int mPrevMode = -1;
    /**
     * Records the mode as a side effect. The first call always returns true because mPrevMode
     * starts at -1.
     */
    boolean hasMaskChanged(int inMode) {
    	if (mPrevMode != inMode) {
    		mPrevMode = inMode;
    		return true;
    	}
    	return false;
    }
    
	public boolean onUpdateFrame3D(int inDisplay3DMode) {
		if (mImage != null) {
			// hasMaskChanged is evaluated first so the mode is recorded even when the rects are
			// already dirty.
			if (hasMaskChanged(inDisplay3DMode) || mRectsDirty) {
				mRectsDirty = false;
					
				// In explicit map mode the arrays are left as they are.
				if (mFit != FIT_EXPLICIT_MAP) {
					
					float srcx0 = 0.0f;
					float srcy0 = 0.0f;
					float srcx1 = 1.0f;
					float srcy1 = 1.0f;
					
					double zoomX = 1.0;
					switch (mFit) {
					case FIT_SHOW_ALL: zoomX = getShowAllZoom(); break;
					case FIT_FILL_VIEW: zoomX = getFillViewZoom(); break;
					case FIT_EXPLICIT_ZOOM: zoomX = mExplicitZoom; break;
					default: break;
					}

					// image size on screen expressed in [-1,1] range
					float destx0 = (float) -(zoomX * mImage.getImageWidth() * mImage.getPixelAspectRatio());
					float destx1 = -destx0;
					// Multiplied by W/H because zoom is in view-width units.
					float desty0 = (float) -(zoomX * mImage.getImageHeight() * mWindowWidth / mWindowHeight);
					float desty1 = -desty0;
					

					// mask texture covering same screen area as image and with same zoom factor
					float maskx0 = (float) ((mWindowX + (destx0 + 1.0) * mWindowWidth * 0.5) / 64.0);
					float maskx1 = (float) ((mWindowX + (destx1 + 1.0) * mWindowWidth * 0.5) / 64.0); 
					float masky0 = (float) ((mWindowY + (desty0 + 1.0) * mWindowHeight * 0.5) / 64.0);
					float masky1 = (float) ((mWindowY + (desty1 + 1.0) * mWindowHeight * 0.5) / 64.0); 

					// All three arrays must list the corners in the same order, as pairs
					// (x0,y0),(x1,y0),(x1,y1),(x0,y1).
					mPositions = new float[] { destx0, desty0, destx1, desty0, destx1, desty1, destx0, desty1 };
					mTexCoords = new float[] { srcx0, srcy0, srcx1, srcy0, srcx1, srcy1, srcx0, srcy1 };
					mMaskCoords = new float[] { maskx0, masky0, maskx1, masky0, maskx1, masky1, maskx0, masky1 };
				}
			}
		}
		return true;
	}
	
	public void onDrawFrame3D(int inView) {
		// Nothing is drawn until onUpdateFrame3D has built the arrays.
		if (mImage != null && mPositions != null && mTexCoords != null) {
			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			mImage.render(inView, mPositions, mTexCoords, getMaskTexture(), mMaskCoords);
		}
	}

	/**
	 * Window size may have changed, so the rects must be recomputed.
	 */
	public void onSurfaceChanged3D(int width, int height) {
		mRectsDirty = true;
	}

	public void onSurfaceCreated3D(EGLConfig config) {
		mRectsDirty = true;
	}
	
}
