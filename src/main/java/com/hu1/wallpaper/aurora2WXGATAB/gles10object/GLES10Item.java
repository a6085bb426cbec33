/*
 * Builds a width x height textured quad and draws it through the GL10 fixed-function pipeline.
 * init fills direct buffers with four corner vertices, their texture coordinates and six byte
 * indices, then generates a texture name and fills it through the base class's setTexImage2D. draw
 * binds that texture and issues one glDrawElements of two triangles. mInit makes a non-preview
 * item create its texture only once across inits until release clears it, while a preview item
 * makes a new one on every init. updateTexture puts a new image into the existing texture name, so
 * init must have run first.
 */
package com.hu1.wallpaper.aurora2WXGATAB.gles10object;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * A plain textured sprite: a width x height quad centred on the origin, so the renderer's
 * translation is the sprite's centre.
 */
public class GLES10Item extends GLES10Object {
	/*********************
	 * Field *************
	 *********************/
	private FloatBuffer mVertexBuffer;
	private FloatBuffer mTexBuffer;
	private ByteBuffer mIndexBuffer;
	private int mResourceId;
	private boolean mUseAlpha;
	/**
	 * A one-element array because glGenTextures writes names into an int array; element 0 is the
	 * name that loadTexture and draw bind.
	 */
	private int[] mTexIndex;
	private boolean mInit;

	public float mX = 0.0f;
	public float mY = 0.0f;
	public float mOpacity = 0.0f;
	/*********************
	 * Method ************
	 *********************/
	public GLES10Item(Context context) {
		super(context);
	}

	public void init(GL10 gl, boolean isPreview,
			float width, float height,
			boolean useAlpha, int resourceId) {
		mUseAlpha = useAlpha;
		mResourceId = resourceId;

		// Half extents, so the quad spans -w..w and -h..h around the origin; a 200 x 100 item gets
		// corners (-100,-50) and (100,50).
		float w = width / 2;
		float h = height / 2;
		float[] vertex = new float[] {
						-w,-h,0.0f,
						w,-h,0.0f,
						-w,h,0.0f,
						w,h,0.0f,
		};

		// The bitmap's first row is v = 0, so the top edge takes v = 0 and the image shows
		// upright.
		float[] texCoord = new float[] {
						0.0f, 1.0f,
						1.0f, 1.0f,
						0.0f, 0.0f,
						1.0f, 0.0f,
		};

		// Both triangles, 0-1-2 and 3-2-1, wind counter-clockwise to match glFrontFace(GL_CCW).
		byte[] indices = new byte[] {
						0,1,2,3,2,1
		};

		// float has 4 bytes
		ByteBuffer vbbVtx = ByteBuffer.allocateDirect(vertex.length * 4);
		// GL reads these floats in the platform's byte order, and a ByteBuffer defaults to
		// big-endian, so without this the vertices would be garbled on a little-endian device.
		vbbVtx.order(ByteOrder.nativeOrder());
		mVertexBuffer = vbbVtx.asFloatBuffer();
		mVertexBuffer.put(vertex);
		mVertexBuffer.position(0);

		ByteBuffer vbbTex = ByteBuffer.allocateDirect(texCoord.length * 4);
		vbbTex.order(ByteOrder.nativeOrder());
		mTexBuffer = vbbTex.asFloatBuffer();
		mTexBuffer.put(texCoord);
		mTexBuffer.position(0);

		// Single bytes need no byte order, and all six indices fit GL_UNSIGNED_BYTE, which draw
		// passes.
		mIndexBuffer = ByteBuffer.allocateDirect(indices.length);
		mIndexBuffer.put(indices);
		mIndexBuffer.position(0);

		// A repeat non-preview init skips this block, keeping the earlier texture name and
		// rebuilding only the geometry buffers.
		if(isPreview || !mInit) {
			// gen texture, then bind and fill it
			mTexIndex = new int[1];
			gl.glGenTextures(1, mTexIndex, 0);
			loadTexture(gl);

			// A preview never sets mInit, so every preview init generates a fresh texture name.
			if (!isPreview) mInit = true;
		}
	}

	/**
	 * Requires init to have run, since it reuses mTexIndex[0].
	 */
	public void updateTexture(GL10 gl, int rsid) {
		mResourceId = rsid;
		loadTexture(gl);
	}

	private void loadTexture(GL10 gl) {
		gl.glBindTexture(GLES20.GL_TEXTURE_2D, mTexIndex[0]);
		// set bmp to texture
		setTexImage2D(gl, mUseAlpha, mResourceId);

		// settings
		gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		// MODULATE multiplies each texel by the current colour, so a glColor4f alpha set before
		// draw fades the sprite.
		gl.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
	}

	public void draw(GL10 gl, int frame) {
		// Both client arrays are enabled only for this draw and disabled again after it, so the
		// next object starts with them off.
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glFrontFace(GL10.GL_CCW);
		gl.glBindTexture(GL11.GL_TEXTURE_2D, mTexIndex[0]);

		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexBuffer);
		// Six indices make two triangles that share the edge between vertices 1 and 2.
		gl.glDrawElements(GL10.GL_TRIANGLES, 3*2, GL10.GL_UNSIGNED_BYTE, mIndexBuffer);

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	public void release(GL10 gl, boolean isPreview) {
		// Only clears mInit so the next non-preview init generates a texture. No GL call is made
		// here.
		if(!isPreview) mInit = false;
	}
}
