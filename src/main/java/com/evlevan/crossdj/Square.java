package com.evlevan.crossdj;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A 2 x 2 square centred on the origin in the z = 0 plane, drawn with GL ES 1.x vertex arrays.
 */
public class Square {

	private static final float[] VERTICES = {
			-1.0f, 1.0f, 0.0f,  // top left
			-1.0f, -1.0f, 0.0f, // bottom left
			1.0f, -1.0f, 0.0f,  // bottom right
			1.0f, 1.0f, 0.0f    // top right
	};
	private static final short[] INDICES = {0, 1, 2, 0, 2, 3};

	private final FloatBuffer vertexBuffer;
	private final ShortBuffer indexBuffer;

	public Square() {
		vertexBuffer = ByteBuffer.allocateDirect(VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexBuffer.put(VERTICES).position(0);
		indexBuffer = ByteBuffer.allocateDirect(INDICES.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		indexBuffer.put(INDICES).position(0);
	}

	public void draw(GL10 gl) {
		gl.glFrontFace(GL10.GL_CCW);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLES, INDICES.length, GL10.GL_UNSIGNED_SHORT, indexBuffer);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
