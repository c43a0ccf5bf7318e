package com.evlevan.crossdj;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.util.AttributeSet;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLJogWheel extends GLSurfaceView{

	public GLJogWheel(Context context){
		this(context, null);
	}

	private GLJogWheelRenderer mRenderer;
	
    private int PlayerIdx = 0;

	public int getPlayerIdx() {
		return PlayerIdx;
	}

	public void setPlayerIdx(int playerIdx) {
		PlayerIdx = playerIdx;
		
		if (!isInEditMode() && PlayerIdx >= 0 && PlayerIdx <= 1) {
			if (PlayerIdx == 0) {
				CrossInstanceAbstraction.CBTarget target = CrossInstanceAbstraction.CBTarget.PLAYER_A;
			} else {
				CrossInstanceAbstraction.CBTarget target = CrossInstanceAbstraction.CBTarget.PLAYER_B;
			}
		}
	}

	public GLJogWheel(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setEGLConfigChooser(false);
		// This is the actual renderer of the 3D space
		mRenderer = new GLJogWheelRenderer(this);
		setRenderer(mRenderer);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		
		wheelCenter.set(w / 2f, h / 2f);
	}

	private final double JOG_WHEEL_SENSITIVITY_MILISECONDS = 2700;

	private final PointF wheelCenter = new PointF();

	private double getCurrentAngle(float lastX, float lastY) {
		double rotationAngle = 0;

		double deltaY = wheelCenter.y - lastY;
		double deltaX = lastX - wheelCenter.x;

		if (deltaX == 0) {
			if (deltaY < 0) {
				rotationAngle = 270;
			} else if (deltaY > 0) {
				rotationAngle = 90;
			}
		} else {
			rotationAngle = Math.toDegrees(Math.atan(deltaY / deltaX));
		}

		// atan only covers two quadrants: shift the angle so it lies in [0, 360) counter-clockwise
		if (deltaX < 0) {
			rotationAngle += 180;
		} else if (deltaY < 0 && deltaX > 0) {
			rotationAngle += 360;
		}

		return rotationAngle;
	}

	private double lastRotation;
	volatile private float absoluteDiscRotation = 0;
	private static Bitmap topImg, rotatingImg;

	public boolean onTouchEvent(final MotionEvent event) {

		queueEvent(new Runnable() {
			public void run() {
				// Hand the touch position off to the renderer on the GL thread.
				mRenderer.setColor(event.getX() / getWidth(), event.getY() / getHeight(), 1.0f);
				requestRender();
			}
		});

		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();
		if (action == MotionEvent.ACTION_MOVE) {
			double newRotation = getCurrentAngle(x, y);

			// Handle crossing the 0/360 boundary
			if (Math.abs(newRotation - lastRotation) > 200) {
				if (newRotation < lastRotation) {
					newRotation += 360;
				} else {
					lastRotation += 360;
				}
			}

			double rotationDelta = newRotation - lastRotation;
			lastRotation = newRotation;
			while (lastRotation > 360)
				lastRotation -= 360;
			absoluteDiscRotation -= rotationDelta;

			requestRender();
			CrossDJApplication.cross.setPlayerParameter(PlayerIdx, CrossInstanceAbstraction.PlayerParameter.SCRATCH_MOVE, -rotationDelta);
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			CrossDJApplication.cross.setPlayerParameter(PlayerIdx, CrossInstanceAbstraction.PlayerParameter.SCRATCH_END, 0.0);
		}
		if (action == MotionEvent.ACTION_DOWN) {
			lastRotation = getCurrentAngle(x, y);
			CrossDJApplication.cross.setPlayerParameter(PlayerIdx, CrossInstanceAbstraction.PlayerParameter.SCRATCH_START, 0.0);
		}
		return true;
	}

	public Bitmap getImage(int id, int width, int height) {
		final Bitmap decodedBitmap = BitmapFactory.decodeResource(getResources(), id);
		int SizeMax = Math.min(width, height);
		Bitmap decodedScaledbitmap = Bitmap.createScaledBitmap(decodedBitmap, SizeMax, SizeMax, false);
		return decodedScaledbitmap;
	}

	public void positionListener(double positionMs) {
		// One full disc turn per JOG_WHEEL_SENSITIVITY_MILISECONDS of playback
		absoluteDiscRotation = (float) (positionMs % JOG_WHEEL_SENSITIVITY_MILISECONDS * 360.0 / JOG_WHEEL_SENSITIVITY_MILISECONDS);
		requestRender();
	}

	class GLJogWheelRenderer implements GLSurfaceView.Renderer {

		private Square mRotatSquare;
		private Square mFixSquare;

		GLJogWheel view;

		GLJogWheelRenderer(GLJogWheel theView) {

			view = theView;
		}

		public void setColor(float r, float g, float b) {
		}

		private Bitmap scaledBitmap(Context context, final int id) {
			final Bitmap decodedBitmap = BitmapFactory.decodeResource(context.getResources(), id);

			final int maxTextureSize = 512;
			Bitmap decodedScaledbitmap = Bitmap.createScaledBitmap(decodedBitmap, maxTextureSize, maxTextureSize, false);
			return decodedScaledbitmap;
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {

			mRotatSquare = new Square();
			mFixSquare = new Square();

			gl.glEnable(GL10.GL_TEXTURE_2D); // Enable Texture Mapping
			gl.glShadeModel(GL10.GL_SMOOTH); // Enable Smooth Shading
			gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f); // Black Background
			gl.glClearDepthf(1.0f); // Depth Buffer Setup
			gl.glEnable(GL10.GL_DEPTH_TEST); // Enables Depth Testing
			gl.glDepthFunc(GL10.GL_LEQUAL); // The Type Of Depth Testing To Do
			// Really Nice Perspective Calculations
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			if (height == 0) { // Prevent A Divide By Zero By
				height = 1; // Making Height Equal One
			}

			gl.glViewport(0, 0, width, height); // Reset The Current Viewport
			gl.glMatrixMode(GL10.GL_PROJECTION); // Select The Projection Matrix
			gl.glLoadIdentity(); // Reset The Projection Matrix

			// Calculate The Aspect Ratio Of The Window
			GLU.gluPerspective(gl, 45.0f, (float) width / (float) height, 0.1f, 100.0f);

			gl.glMatrixMode(GL10.GL_MODELVIEW); // Select The Modelview Matrix
			gl.glLoadIdentity(); // Reset The Modelview Matrix
		}

		public void onDrawFrame(GL10 gl) {

			// Draw background color
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

			gl.glLoadIdentity(); // Reset The Current Modelview Matrix
			mFixSquare.draw(gl);
			gl.glLoadIdentity(); // Reset The Current Modelview Matrix

			gl.glRotatef(-absoluteDiscRotation, 0.0f, 0.0f, 1.0f); // Rotate The Disc Around Z
			gl.glTranslatef(0.0f, 0.0f, -3.0f);

			// Draw the square.
			mRotatSquare.draw(gl);
			gl.glLoadIdentity(); // Reset The Current Modelview Matrix
			gl.glTranslatef(0.0f, 0.0f, -3.0f);
			mFixSquare.draw(gl);
		}
	}
}
