package com.renberia.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.AttributeSet;
import android.view.TextureView;

import com.renberia.hardware.Display3D;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Streams SurfaceTexture frames into the Image3D's GL texture and reports through
 * TextureView.SurfaceTextureListener callbacks.
 */
public class TextureView3D extends ImageView3D implements SurfaceTexture.OnFrameAvailableListener {
	
	static final String TAG = "TextureView3D";
	
	// listener to notify when surface texture sizes' become available and change
	private TextureView.SurfaceTextureListener mListener;
	
	// OpenGL texture iD and its associated surface texture
	// surface texture is used to obtain x,y texture matrix and to know
	// when the next frame has become available for upload to texture
	private int mTextureId = 0;
	private SurfaceTexture mSurfaceTexture;
	
	// next frame that is available for upload to texture
	private int mAvailableFrame = 0;
	// last frame that has been renderer
	private int mProcessedFrame = 0;

	// true if OpenGL surface has been created between calls to onPause/onResume
	private boolean mJustCreated = false;
	
	public TextureView3D(Context context) {
		super(context);
		init();
	}

	public TextureView3D(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TextureView3D(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	void init() {
	}
	
	public TextureView.SurfaceTextureListener getSurfaceTextureListener() {
		return mListener;
	}

	public void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
		mListener = listener;
	}
	
    /**
     * Create the internal image object. If the movie mode or quality have changed,
     * destroys the internal image object and then creates a new one.
     */
    public void setInputFormat(int inWidth, int inHeight, int inLayout, double inPixelAspectRatio, 
    		boolean inRightFirst, boolean inMovieMode, int inQuality) {
    	// Input here is always an OpenGL ES texture.
    	setInputFormat(inWidth, inHeight, inLayout, inPixelAspectRatio, inRightFirst, true, inMovieMode, inQuality);
    }
	
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		// Frames are only counted here. Several frames arriving before one update lead to a single
		// updateTexImage.
		mAvailableFrame++;
		requestRender(); // forces update of onUpdateFrame3D() below on GL rendering thread
	}

	void initTexture(int inWidth, int inHeight, boolean inJustCreated) {
        
		// allocate new OpenGL texture
		// this is NEVER done in the same thread as setSurfaceTextureListener()
		// hence the specific mJustCreated boolean
		int[] textures = new int[1];
        // Runs from onSurfaceChanged3D on the GL thread, where the context is current.
        GLES20.glGenTextures(1, textures, 0);
		mTextureId = textures[0];
        
        // create new surface texture linked to OpenGL texture
		mSurfaceTexture = new SurfaceTexture(mTextureId);
		mSurfaceTexture.setOnFrameAvailableListener(this); 
		
		// notify listener
		if (mListener != null) {
			// Availability is reported only after a fresh surface creation. A plain resize reports
			// only the size change.
			if (inJustCreated) {
				mListener.onSurfaceTextureAvailable(mSurfaceTexture, inWidth, inHeight);
			}
			mListener.onSurfaceTextureSizeChanged(mSurfaceTexture, inWidth, inHeight);
		}
	}
	
	/**
	 * Called by GL rendering thread to update open GL texture with new surface texture image,
	 * convert it to an image, and update view with it.
	 */
	@Override
	public boolean onUpdateFrame3D(int inDisplay3DMode) {
		// The base class recomputes the rects before the texture is updated, and its result is
		// returned unchanged.
		boolean result = super.onUpdateFrame3D(inDisplay3DMode);
		if (mAvailableFrame != mProcessedFrame && mSurfaceTexture != null) {
			mProcessedFrame = mAvailableFrame;
			
			// update open gl texture with surface texture
			mSurfaceTexture.updateTexImage();
			
			// notify listener
			if (mListener != null) {
				mListener.onSurfaceTextureUpdated(mSurfaceTexture);
			}
			
			// update open gl texture coordinate matrix with surface texture x,y coordinates
			if (mImage != null) {
				float[] mtx = new float[16];
				mSurfaceTexture.getTransformMatrix(mtx);
				// The 16 floats are the SurfaceTexture's 4x4 texture transform.
				mImage.updateTexture(mTextureId, mtx, inDisplay3DMode != Display3D.MODE_2D);
			}
		}
		return result;
	}
	
	/**
	 * Called by GL rendering thread to render last image that was rendered to open GL texture.
	 */
	@Override
	public void onDrawFrame3D(int inView) {
		super.onDrawFrame3D(inView);
	}

	@Override
	public void onSurfaceChanged3D(int width, int height) {
		super.onSurfaceChanged3D(width, height);
		// Every surface change builds a new texture and SurfaceTexture, after releasing the old ones.
		if (mSurfaceTexture != null) {
			mSurfaceTexture.release();
			GLES20.glDeleteTextures(1, new int[] { mTextureId }, 0);
		}
		mTextureId = 0;
		mSurfaceTexture = null;
		initTexture(width, height, mJustCreated);
		mJustCreated = false;
	}

	@Override
	public void onSurfaceCreated3D(EGLConfig config) {
		super.onSurfaceCreated3D(config);
		// Tells the next onSurfaceChanged3D to report availability once; that call then clears the
		// flag.
		mJustCreated = true;
		mTextureId = 0;
        mSurfaceTexture = null;
	}
	
    @Override
    public void onPause() {
    	// With no listener the SurfaceTexture is always released. The listener is told while the
    	// texture still exists.
    	boolean release = true;
    	if (mListener != null && mSurfaceTexture != null) {
    		release = mListener.onSurfaceTextureDestroyed(mSurfaceTexture);
    	}
		super.onPause();
		if (mSurfaceTexture != null) {
			if (release) {
				mSurfaceTexture.release(); // left to caller when returns false
			}
			mSurfaceTexture = null;
		}
    }
}
