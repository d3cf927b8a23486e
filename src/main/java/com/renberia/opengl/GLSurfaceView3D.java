/*
 * Draws a stereo GL scene through a Renderer3D and merges the two eye views into the layout the
 * Display3D reports. The view registers itself as its own GLSurfaceView renderer. onSurfaceCreated
 * and onSurfaceChanged reset the cached GL objects. Each onDrawFrame lazily creates the Display3D,
 * applies a pending mode, asks the renderer whether it formats the frame itself, and then draws
 * one of three ways: one full view, two half-width views, or a left view on screen plus a right
 * view in an offscreen framebuffer that a full-screen quad blends on top. Mode requests made from
 * other threads only set fields that the next frame reads.
 */
package com.renberia.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.renberia.hardware.Display3D;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
* GLSurfaceView3D : replaces GLSurfaceView and should have the same API.
* Use Renderer3D instead of Renderer to take advantage of the advanced 3D features
* 
* Additional setup :
* - setRenderer3D to define a Renderer3D object to be called.
* - enable3D / force3DMode to control the 3D mode of the Display3D
* 
*/
public class GLSurfaceView3D extends GLSurfaceView implements GLSurfaceView.Renderer
{
	static final String TAG = "GLSurfaceView3D";
	
	/**
	 * Called on the GL thread from this view's renderer callbacks; onUpdateFrame3D runs once per
	 * frame before that frame's one or two onDrawFrame3D calls.
	 */
	public interface Renderer3D {
		/**
		 * Called after this view has dropped its cached FBO, program and quad fields for the new
		 * context.
		 */
		public void onSurfaceCreated3D(EGLConfig inConfig);
		/**
		 * Called after this view has deleted its FBO, program and mask texture, which the next
		 * frame rebuilds at inW by inH.
		 */
		public void onSurfaceChanged3D(int inW, int inH);
		//true if the frame is already formatted for the 3D mode (no FBO composition)
		public boolean onUpdateFrame3D(int inMode);

		//inView == VIEW_* (below)
		public void onDrawFrame3D(int inView);
	};

	/**
	 * VIEW_LEFT and VIEW_RIGHT are passed for side-by-side drawing and for FBO composition; the
	 * other values come from viewFromMode when a frame is drawn in one pass.
	 */
	public static final int VIEW_2D=0;
	public static final int VIEW_LEFT=1;
	public static final int VIEW_RIGHT=2;
	public static final int VIEW_LEFT_RIGHT_SQUASH=3;//LEFT then RIGHT for 1/2 of display
	public static final int VIEW_VERTICAL_INTERLACED=4;
	public static final int VIEW_HORIZONTAL_INTERLACED=5;
	public static final int VIEW_ANAGLYPH=6;

	// maps a Display3D mode to the VIEW_* passed to the renderer
	int viewFromMode(int inMode)
	{
		// Reached only on the single-pass path, so a renderer that returned true from
		// onUpdateFrame3D learns from this value which layout to produce; MODE_2D and any unlisted
		// mode give VIEW_2D.
		switch(inMode)
		{
		case Display3D.LEFT_RIGHT_SQUASH:
			return VIEW_LEFT_RIGHT_SQUASH;
		case Display3D.VERTICAL_INTERLACED:
			return VIEW_VERTICAL_INTERLACED;
		case Display3D.HORIZONTAL_INTERLACED:
			return VIEW_HORIZONTAL_INTERLACED;
		case Display3D.ANAGLYPH:
			return VIEW_ANAGLYPH;
		default:
			return VIEW_2D;
		}
	}	

	/**
	 * Created lazily on the GL thread from the surface holder on the first frame; null until then.
	 */
	protected Display3D mDisplay3D=null;
	/**
	 * Requested mode, written by enable3D or force3DMode and handed to the Display3D only when
	 * m3DChanged is set.
	 */
	protected int m3DMode=Display3D.MODE_2D;
	/**
	 * Starts true so the first frame applies m3DMode; onDrawFrame clears it once set3DMode is
	 * called.
	 */
	protected boolean m3DChanged=true;
	protected Renderer3D mRenderer3D=null;
  
	/**
	 * Decides whether createFBO attaches a 16-bit depth renderbuffer, so the right view can be
	 * depth tested while drawn offscreen.
	 */
	protected boolean mHasDepth=true;
	/**
	 * Screen position from getLocationOnScreen; only its low bit is used, to shift the interlace
	 * mask to the physical pixel parity.
	 */
	protected int mWindowX=0;//where we are
	protected int mWindowY=0;
	protected int mWindowWidth=0;
	protected int mWindowHeight=0;
	protected int mWindowOrientation=0;
	/**
	 * Zero means no FBO; freeFBO zeroes all five FBO fields together and createFBO sets them, so
	 * mFBOWidth and mFBOHeight record the size it was built at.
	 */
	protected int mFBOTexture=0;
	protected int mFBOBuffer=0;
	protected int mFBODepth=0;
	protected int mFBOWidth=0;
	protected int mFBOHeight=0;
	protected int mComposeProg=0;//what program and where params
	/**
	 * -1 means no compose program; updateFBO compares it with the current mode so a mode switch
	 * rebuilds the program.
	 */
	protected int mComposeMode=-1;//Display3D MODE
	/**
	 * Attribute and uniform locations in the linked program, -1 when the shader lacks that name;
	 * the no-mask program has no inMask or inMaskImage, which steers onDrawFrame to the anaglyph
	 * branch.
	 */
	protected int mComposePosSlot=-1;
	protected int mComposeSrcCoordSlot=-1;
	protected int mComposeMaskTexSlot=-1;
	protected int mComposeSrcImage=-1;
	protected int mComposeMaskImage=-1;

	public GLSurfaceView3D(Context context)
	{
		super(context);
	}

	public GLSurfaceView3D(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public GLSurfaceView3D(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs);
	}

	// 3D setup and switching
	public void createContext()
	{
		// GLSurfaceView requires the client version and config chooser to be set before
		// setRenderer; the view registers itself through super because its own setRenderer does
		// nothing.
		setEGLContextClientVersion(2);
		mHasDepth=true;
		super.setRenderer(this);
	}
	public void createContext(int red_size, int green_size, int blue_size, int alpha_size, int depth_size, int stencil_size)
	{
		setEGLContextClientVersion(2);
		// Without depth bits the FBO is also built without a depth renderbuffer.
		mHasDepth=depth_size>0;
		setEGLConfigChooser(red_size, green_size, blue_size, alpha_size, depth_size, stencil_size);
		super.setRenderer(this);
	}

	public void enable3D(boolean inEnabled)
	{
		// Only flags the change; the GL thread applies it through set3DMode in the next
		// onDrawFrame, which requestRender triggers when rendering is on demand.
		m3DMode=inEnabled ? Display3D.DEFAULT : Display3D.MODE_2D;
		m3DChanged=true;
		requestRender();
	}
	public void force3DMode(int inMode)
	{
		m3DMode=inMode;
		m3DChanged=true;
		requestRender();
	}
	//call this instead of setRenderer
	public void setRenderer3D(Renderer3D inRenderer3D)
	{
		mRenderer3D=inRenderer3D;
	}

	/**
	 * Any Renderer passed here is ignored, so this view stays the GLSurfaceView renderer and
	 * forwards to the Renderer3D from setRenderer3D.
	 */
	@Override
	public final void setRenderer(Renderer inRenderer)
	{
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config)
	{
		Log.v(TAG, "onSurfaceCreated");
		// The old context took its GL objects with it, so only the fields are cleared.
		freeComposeProg(false);
		freeQuadData(false);
		freeFBO(false);
		if(mRenderer3D!=null)
			mRenderer3D.onSurfaceCreated3D(config);
	}

	void freeFBO(boolean inResources)
	{
		// GL names are deleted only when inResources is true and a texture exists; the fields are
		// zeroed either way so the next updateFBO rebuilds.
		if(mFBOTexture!=0 && inResources)
		{
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			int[] t=new int[1];
			t[0]=mFBOTexture;
			GLES20.glDeleteTextures(1, t,0);
			if(mFBODepth>0)
			{
				t[0]=mFBODepth;
				GLES20.glDeleteRenderbuffers(1, t,0);
			}
			if(mFBOBuffer>0)
			{
				t[0]=mFBOBuffer;
				GLES20.glDeleteFramebuffers(1, t,0);
			}
		}
		mFBOTexture=0;
		mFBOBuffer=0;
		mFBODepth=0;
		mFBOWidth=0;
		mFBOHeight=0;
	}

	void createFBO(int inWidth, int inHeight)
	{
		int[] t=new int[1];
		// The color texture is allocated with null data at the window size and clamped, so the
		// compose quad's 0..1 coordinates map it once across the screen.
		GLES20.glGenTextures(1,t,0);
		mFBOTexture=t[0];
		
		Log.v(TAG, "createFBO "+mFBOTexture+" @ "+inWidth+"x"+inHeight);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFBOTexture);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D,0,GLES20.GL_RGBA, inWidth, inHeight, 0,GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_NEAREST);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);

		t=new int[1];
		GLES20.glGenFramebuffers(1,t,0);
		mFBOBuffer=t[0];
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFBOBuffer);
		
		if(mHasDepth)
		{
			t=new int[1];
			GLES20.glGenRenderbuffers(1,t,0);
			mFBODepth=t[0];
			GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mFBODepth);
    		// The depth renderbuffer matches the color size, since attachments of different sizes
    		// make an ES 2.0 framebuffer incomplete.
    		GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, inWidth, inHeight);
			GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, mFBODepth);
		}

		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mFBOTexture, 0);
		int status=GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		// An incomplete framebuffer throws on the GL thread, with the status in hex.
		if(status!=GLES20.GL_FRAMEBUFFER_COMPLETE)
		{
			throw new RuntimeException("Framebuffer is not complete: "+Integer.toHexString(status));
		}

		// Rebinding the default framebuffer leaves onDrawFrame's left view drawing to the screen.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		mFBOWidth=inWidth;
		mFBOHeight=inHeight;
	}

    private int loadShader(int type, String shaderCode)
    {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
		int[] res=new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, res, 0);
		// On a compile failure the info log is printed, the shader deleted and 0 returned instead
		// of a shader name.
		if(res[0]==0)
		{
			Log.e(TAG,"Could not compile shader "+type+":");
			Log.e(TAG,GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			shader=0;
		}
        return shader;
    }

	/**
	 * Pass-through vertex shader for the anaglyph program: clip-space position and source texture
	 * coordinate only.
	 */
	private final String gVertexShaderNoMask =
		"attribute vec4 inPosition;\n" +
		"attribute vec2 inSrcCoord;\n" +
		"varying vec2 fSourceCoord;\n" +
		"void main() {\n" +
		"  gl_Position = inPosition;\n" +
		"  fSourceCoord = inSrcCoord;\n" +
		"}\n";
	private final String gVertexShader =
		"attribute vec4 inPosition;\n" +
		"attribute vec2 inSrcCoord;\n" +
		"attribute vec2 inMask;\n" +
		"varying vec2 fSourceCoord;\n" +
		"varying vec2 fMask;\n" +
		"void main() {\n" +
		"  gl_Position = inPosition;\n" +
		"  fSourceCoord = inSrcCoord;\n" +
		"  fMask = inMask;\n" +
		"}\n";
	private final String g2DShader =
		"precision mediump float;\n" +
		"uniform sampler2D inSourceImage;\n" +
		"varying vec2 fSourceCoord;\n" +
		"void main() {\n" +
		"  gl_FragColor = texture2D(inSourceImage, fSourceCoord);\n" +
		"}\n";
	/**
	 * Multiplying by the mask zeroes alpha on masked texels, and with SRC_ALPHA blending those
	 * pixels keep the left view beneath.
	 */
	private final String gMaskedShader =
		"precision mediump float;\n" +
		"uniform sampler2D inSourceImage;\n" +
		"uniform sampler2D inMaskImage;\n" +
		"varying vec2 fSourceCoord;\n" +
		"varying vec2 fMask;\n" +
		"void main() {\n" +
		"  vec4 mask = texture2D(inMaskImage, fMask);\n" +
		"  gl_FragColor = texture2D(inSourceImage, fSourceCoord) * mask;\n" +
		"}\n";
	
	/**
	 * Quad data is dropped when the program changes or the surface is rebuilt; updateFBO recreates
	 * the program, and with it this data, whenever mQuadVertex is null.
	 */
	private FloatBuffer mQuadVertex;
	private FloatBuffer mQuadSrcCoord;
	private int mMaskTexture=0;
	private FloatBuffer mQuadMaskCoord;
	
	void freeQuadData(boolean inResources)
	{
		mQuadVertex=null;
		mQuadSrcCoord=null;
		mQuadMaskCoord=null;
		if(mMaskTexture>0 && inResources)
		{
			int[] t=new int[1];
			t[0]=mMaskTexture;
			GLES20.glDeleteTextures(1,t,0);
		}
		mMaskTexture=0;
	}

	FloatBuffer createFloats(float[] inFloats)
	{
		// Direct buffer in native order, four bytes per float, as glVertexAttribPointer needs;
		// position is reset to 0 because GL reads from the buffer's current position.
		ByteBuffer bb=ByteBuffer.allocateDirect(inFloats.length*4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer fb=bb.asFloatBuffer();
		fb.put(inFloats);
		fb.position(0);
		return fb;
	}

	//filter = NEAREST and REPEAT
	protected int getMaskTexture()
	{
		// Reads the display's current mode, not the compose mode; for non-interlaced modes no
		// texture is made and 0 is returned.
		int mode=mDisplay3D.get3DMode();
		if(mode==Display3D.VERTICAL_INTERLACED || mode==Display3D.HORIZONTAL_INTERLACED)
		{
			if(mMaskTexture!=0)
				return mMaskTexture;
			int[] t=new int[1];
			GLES20.glGenTextures(1,t,0);
			mMaskTexture=t[0];
			// Pixels whose parity equals leftNum are opaque white and show the right view; leftNum
			// is 0 when the display puts the right view first, else 1.
			int leftNum=mDisplay3D.isRightViewFirst() ? 0 : 1;
			// With odd=1 the parity is x&1 (columns); with even=1 it is y&1 (rows). For vertical
			// interlace with leftNum 1, columns 1, 3, 5 show the right view and 0, 2, 4 keep the
			// left.
			int odd=mode==Display3D.VERTICAL_INTERLACED ? 1 : 0;
			int even=mode==Display3D.HORIZONTAL_INTERLACED ? 1 : 0;
			//64x64 mask
			Bitmap bitmap=Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
			for(int y=0;y<64;y++)
			{
				for(int x=0;x<64;x++)
				{
					bitmap.setPixel(x, y,(y&even | x&odd)==leftNum ? 0xFFFFFFFF : 0);
				}
			}
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskTexture);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D,0,bitmap,0);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_NEAREST);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_NEAREST);
			// NEAREST with REPEAT tiles the 64-pixel pattern at one texel per screen pixel,
			// keeping the stripes sharp.
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_REPEAT);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_REPEAT);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			// The pixels are already uploaded to the texture, so the bitmap is recycled.
			bitmap.recycle();
			return mMaskTexture;
		}
		return 0;
	}

	void createQuadData()
	{
		// Four corners of clip space in fan order, with matching 0..1 texture coordinates so the
		// FBO texture covers the whole viewport.
		mQuadVertex=createFloats(new float[]{-1,-1,-1,1,1,1,1,-1});
		mQuadSrcCoord=createFloats(new float[]{0,0,0,1,1,1,1,0});

		if(mComposeMaskTexSlot>=0)
		{
			// Mask coordinates count screen pixels in units of the 64-texel tile, offset by the
			// window's position parity: a window at x=1 and 640 wide gives 1/64 to 641/64, ten
			// repeats shifted one texel.
			float mx0=(mWindowX&1)/64.0f;
			float my0=(mWindowY&1)/64.0f;
			float mx1=((mWindowX&1)+mWindowWidth)/64.0f;
			float my1=((mWindowY&1)+mWindowHeight)/64.0f;
			mQuadMaskCoord=createFloats(new float[]{mx0,my0,mx0,my1,
					mx1,my1,mx1,my0});
			// Mask coordinates and texture are built only for the masked program, the one whose
			// inMask attribute was found.
			getMaskTexture();
		}
	}

	void createComposeProg(int inMode)
	{
    	int v=-1;
    	int f=-1;
		mComposeMode=inMode;
    	
		// Anaglyph uses the plain copy shader and relies on the color mask; every other composed
		// mode uses the masked shader.
		if(inMode==Display3D.ANAGLYPH)
		{
     		v = loadShader(GLES20.GL_VERTEX_SHADER, gVertexShaderNoMask);
    		f = loadShader(GLES20.GL_FRAGMENT_SHADER, g2DShader);
		}
		else
		{
     		v = loadShader(GLES20.GL_VERTEX_SHADER, gVertexShader);
    		f = loadShader(GLES20.GL_FRAGMENT_SHADER, gMaskedShader);
		}
    	
		mComposeProg=GLES20.glCreateProgram();
        GLES20.glAttachShader(mComposeProg, v);
        GLES20.glAttachShader(mComposeProg, f);
        GLES20.glLinkProgram(mComposeProg);
        // Deleting after linking only flags the shaders; they stay alive while attached to the
        // program.
        GLES20.glDeleteShader(v);
        GLES20.glDeleteShader(f);
		int[] res=new int[1];
		GLES20.glGetProgramiv(mComposeProg, GLES20.GL_LINK_STATUS, res, 0);
		if(res[0]!=GLES20.GL_TRUE)
			Log.e(TAG, GLES20.glGetProgramInfoLog(mComposeProg));

		mComposePosSlot=GLES20.glGetAttribLocation(mComposeProg,"inPosition");
		mComposeSrcCoordSlot=GLES20.glGetAttribLocation(mComposeProg,"inSrcCoord");
		mComposeMaskTexSlot=GLES20.glGetAttribLocation(mComposeProg,"inMask");
		mComposeSrcImage=GLES20.glGetUniformLocation(mComposeProg,"inSourceImage");
		mComposeMaskImage=GLES20.glGetUniformLocation(mComposeProg,"inMaskImage");
		
		// Quad data depends on whether this program has inMask, so it is rebuilt here, which also
		// deletes and regenerates the mask texture.
		freeQuadData(true);
		createQuadData();
	}

	void freeComposeProg(boolean inRelease)
	{
		// As in freeFBO, the GL object is deleted only when inRelease is true; mComposeMode -1
		// forces updateFBO to rebuild.
		if(mComposeProg!=0 && inRelease)
		{
			GLES20.glDeleteProgram(mComposeProg);
		}
		mComposeProg=0;
		mComposeMode=-1;
	}

	boolean updateFBO(int inMode, boolean inPreformatted)
	{
		// Composition is needed for every mode except MODE_2D and side-by-side, and only when the
		// renderer did not format the frame itself.
		boolean needFBO=(inMode!=Display3D.LEFT_RIGHT_SQUASH
				&& inMode!=Display3D.MODE_2D
				) &&!inPreformatted;

		if(needFBO)
		{
			// A size change from onSurfaceChanged deletes the FBO so it is rebuilt at the window
			// size.
			if(mFBOWidth!=mWindowWidth
					|| mFBOHeight!=mWindowHeight
					)
				freeFBO(true);

			if(mFBOTexture==0)
				createFBO(mWindowWidth,mWindowHeight);
			
			if(mComposeMode!=inMode)
				freeComposeProg(true);

			// mQuadVertex is null after onSurfaceChanged or onSurfaceCreated even if the program
			// was kept, so either case recreates both.
			if(mComposeProg==0 || mQuadVertex==null)
				createComposeProg(inMode);
		}
		else
		{
			// When composition is not needed these frees run every frame but only zero fields once
			// the objects are gone.
			freeFBO(true);
			freeComposeProg(true);
		}

		return needFBO;
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		if(mDisplay3D==null)
		{
			// The Display3D needs the surface holder, so it is built on the first frame; marking
			// the change makes the pending mode apply to it at once.
			mDisplay3D=Display3D.create(getHolder());
			m3DChanged=true;
		}
		if(m3DChanged)
		{
			m3DChanged=false;
			mDisplay3D.set3DMode(m3DMode);
		}
		int mode=mDisplay3D.get3DMode();

		if(mRenderer3D!=null)
		{
			// The renderer sees the mode before updateFBO, so its answer decides whether the FBO
			// and compose program are kept.
			boolean bPreformatted=mRenderer3D.onUpdateFrame3D(mode);
			boolean bFBO=updateFBO(mode,bPreformatted);
			
			if(mode==Display3D.LEFT_RIGHT_SQUASH && !bPreformatted)
			{
				GLES20.glViewport(0, 0, mWindowWidth, mWindowHeight);
				// Each eye gets half the width, rounded down: width 1280 gives 640-pixel views at
				// x 0 and x 640.
				int halfWidth=mWindowWidth>>1;
				GLES20.glViewport(0,0,halfWidth,mWindowHeight);
				mRenderer3D.onDrawFrame3D(GLSurfaceView3D.VIEW_LEFT);
				GLES20.glViewport(halfWidth,0,halfWidth,mWindowHeight);
				mRenderer3D.onDrawFrame3D(GLSurfaceView3D.VIEW_RIGHT);
			}
			else if(!bFBO)
			{
				GLES20.glViewport(0, 0, mWindowWidth, mWindowHeight);
				int view=viewFromMode(mode);
				mRenderer3D.onDrawFrame3D(view);
			}
			else
			{
				// Left view goes straight to the screen, right view into the FBO; the FBO texture
				// is then drawn over the screen as a full quad.
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
				GLES20.glViewport(0, 0, mWindowWidth, mWindowHeight);
				mRenderer3D.onDrawFrame3D(GLSurfaceView3D.VIEW_LEFT);
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFBOBuffer);
				GLES20.glViewport(0, 0, mWindowWidth, mWindowHeight);
				mRenderer3D.onDrawFrame3D(GLSurfaceView3D.VIEW_RIGHT);
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

				GLES20.glUseProgram(mComposeProg);
				// Source texture on unit 0, mask on unit 1, matching the sampler values set here.
				if(mComposeSrcImage>=0)
				{
					GLES20.glUniform1i(mComposeSrcImage,0);
					GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFBOTexture);
				}
				GLES20.glVertexAttribPointer(mComposePosSlot, 2, GLES20.GL_FLOAT, false, 2*4, mQuadVertex);
				GLES20.glEnableVertexAttribArray(mComposePosSlot);
				if(mComposeSrcCoordSlot>=0)
				{
					GLES20.glVertexAttribPointer(mComposeSrcCoordSlot, 2, GLES20.GL_FLOAT, false, 2*4, mQuadSrcCoord);
					GLES20.glEnableVertexAttribArray(mComposeSrcCoordSlot);
				}
				if(mComposeMaskTexSlot>=0)
				{
					GLES20.glVertexAttribPointer(mComposeMaskTexSlot, 2, GLES20.GL_FLOAT, false, 2*4, mQuadMaskCoord);
					GLES20.glEnableVertexAttribArray(mComposeMaskTexSlot);
					GLES20.glUniform1i(mComposeMaskImage,1);
					GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskTexture);
				}
				else
				if(mode==Display3D.ANAGLYPH)
				{
					// The anaglyph program has no mask attribute, so this branch runs instead: red
					// is not written, keeping the left view's red while the right view supplies
					// green, blue and alpha.
					GLES20.glColorMask(false, true, true, true);
				}

				// Depth test is saved and turned off so the left view's depth cannot reject the
				// quad; it is restored afterwards, while blending is simply disabled.
				boolean depthTest=GLES20.glIsEnabled(GLES20.GL_DEPTH_TEST);
				GLES20.glDisable(GLES20.GL_DEPTH_TEST);
				GLES20.glEnable(GLES20.GL_BLEND);
				GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,GLES20.GL_ONE_MINUS_SRC_ALPHA);
				// Four vertices as a triangle fan cover the whole viewport in two triangles.
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN,0,4);
				GLES20.glDisable(GLES20.GL_BLEND);
				
				GLES20.glDisableVertexAttribArray(mComposePosSlot);
				if(mComposeSrcCoordSlot>=0)
					GLES20.glDisableVertexAttribArray(mComposeSrcCoordSlot);
				if(mComposeMaskTexSlot>=0)
					GLES20.glDisableVertexAttribArray(mComposeMaskTexSlot);
				GLES20.glUseProgram(0);
				
				// The color mask is reset only after the draw, so the next frame's left view
				// writes all channels.
				if(mode==Display3D.ANAGLYPH)
					GLES20.glColorMask(true, true, true, true);
				if(depthTest)
					GLES20.glEnable(GLES20.GL_DEPTH_TEST);
			}
		}
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		Log.v(TAG, "onSurfaceChanged");
		int[] location=new int[2];
		// Screen position feeds the mask offset in createQuadData; only its parity matters.
		super.getLocationOnScreen(location);
		mWindowX=location[0];
		mWindowY=location[1];
		mWindowWidth=width;
		mWindowHeight=height;

		Log.v(TAG, "Size :"+mWindowX+","+mWindowY+" "+mWindowWidth+"x"+mWindowHeight);

		// The context is current here, so the old FBO, program and mask texture are deleted and the
		// next frame recreates them at the new size.
		freeComposeProg(true);
		freeQuadData(true);
		freeFBO(true);

		if(mRenderer3D!=null)
			mRenderer3D.onSurfaceChanged3D(width, height);
	}

	// Let the display know and reapply the 3D mode on the next frame
	@Override
	public void onPause()
	{
		super.onPause();
		if(mDisplay3D!=null)
			mDisplay3D.onViewPaused();
		m3DChanged=true;
	}
	@Override
	public void onResume()
	{
		super.onResume();
	}
}
