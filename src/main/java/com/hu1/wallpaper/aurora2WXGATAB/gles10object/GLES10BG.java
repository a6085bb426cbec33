/*
 * Draws a background quad the size of the given width and height, textured from a resource, and
 * can refill that texture from the current framebuffer. init picks one of two fixed texture
 * coordinate sets by orientation, builds the vertex, texture and index buffers, and creates the
 * texture on the first non-preview init or on every preview init. captureToFramebuffer copies the
 * framebuffer into the same texture name, so init must run first. draw then shows whichever image
 * the texture holds last.
 */
package com.hu1.wallpaper.aurora2WXGATAB.gles10object;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GLES10BG extends GLES10Object {
	/*********************
	 * Field *************
	 *********************/
	private float mWidth, mHeight;
	private FloatBuffer mVertexBuffer;
	private FloatBuffer mTexBuffer;
	private ByteBuffer mIndexBuffer;
	private int mResourceId;
	private boolean mUseAlpha;
	private int[] mTexIndex;
	/**
	 * Set by the first non-preview init; nothing in this class clears it, so later non-preview
	 * inits keep the existing texture name.
	 */
	private boolean mInit;

	public float mX = 0.0f;
	public float mY = 0.0f;
	public float mOpacity = 0.0f;
	public float mAngle = 0.0f;
	public float mScale = 0.0f;
	
	private boolean isVertical = false;
	/*********************
	 * Method ************
	 *********************/
	public GLES10BG(Context context) {
		super(context);
	}

	public void initData(float width, float height, boolean useAlpha, int resourceId) {
		mUseAlpha = useAlpha;
		mWidth = width;
		mHeight = height;
		mResourceId = resourceId;
	}
	
	public void init(GL10 gl, boolean isPreview,
			float width, float height,
			boolean useAlpha, int resourceId) {
		initData(width, height, useAlpha, resourceId);
		
		// 800x1280 is vertical and 1280x800 horizontal; equal sides count as horizontal.
		if(width<height) {
			isVertical = true;
		} else {
			isVertical = false;
		}

		// Corners (0,0), (w,0), (0,h), (w,h) in the same units as the width and height passed in.
		float[] vertex = new float[] {
						0.0f,0.0f,0.0f,
						mWidth,0.0f,0.0f,
						0.0f,mHeight,0.0f,
						mWidth,mHeight,0.0f,
		};

		// Only a sub-rectangle of the texture is mapped, with extents fixed per orientation.
		float[] texCoordVertical = new float[] {
						0.0f, 0.0f,
						0.78f, 0.0f,
						0.0f, 0.6f,
						0.78f, 0.6f,
		};

		float[] texCoordHorizontal = new float[] {
						0.0f, 0.0f,
						0.625f, 0.0f,
						0.0f, 0.7345f,
						0.625f, 0.7345f,
		};

		// Triangles 0,1,2 and 3,2,1 both wind counter-clockwise, which matches the
		// glFrontFace(GL_CCW) set in draw.
		byte[] indices = new byte[] {
						0,1,2,3,2,1
		};
		
		// float has 4 bytes
		ByteBuffer vbbVtx = ByteBuffer.allocateDirect(vertex.length * 4);
		vbbVtx.order(ByteOrder.nativeOrder());
		mVertexBuffer = vbbVtx.asFloatBuffer();
		mVertexBuffer.put(vertex);
		mVertexBuffer.position(0);

		if(isVertical) {
			ByteBuffer vbbTex = ByteBuffer.allocateDirect(texCoordVertical.length * 4);
			vbbTex.order(ByteOrder.nativeOrder());
			mTexBuffer = vbbTex.asFloatBuffer();
			mTexBuffer.put(texCoordVertical);
			mTexBuffer.position(0);			
		} else {
			// float has 4 bytes
			ByteBuffer vbbTex = ByteBuffer.allocateDirect(texCoordHorizontal.length * 4);
			vbbTex.order(ByteOrder.nativeOrder());
			mTexBuffer = vbbTex.asFloatBuffer();
			mTexBuffer.put(texCoordHorizontal);
			mTexBuffer.position(0);		
		}
						
		// Byte indices need no byte order, so no order call is made here.
		mIndexBuffer = ByteBuffer.allocateDirect(indices.length);
		mIndexBuffer.put(indices);
		mIndexBuffer.position(0);
		
		if(isPreview || !mInit) {

			// gen and bind texture
			mTexIndex = new int[1];
			gl.glGenTextures(1, mTexIndex, 0);
			gl.glBindTexture(GLES20.GL_TEXTURE_2D, mTexIndex[0]);
			
			// set bmp to texture
			setTexImage2D(gl, mUseAlpha, mResourceId);
	
			// settings
			gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			gl.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
			
			if (!isPreview) mInit = true;
		}
	}

	/**
	 * フレームバッファの内容をテクスチャにコピー
	 */
	public void captureToFramebuffer(GL10 gl) {
		gl.glBindTexture(GLES20.GL_TEXTURE_2D, mTexIndex[0]);

		if(isVertical) {
			// Copies a region anchored at the framebuffer origin into level 0 as RGB, replacing
			// the texture image; portrait and landscape swap the 1024 and 2048 sizes.
			gl.glCopyTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, 0, 0, 1024, 2048, 0);
		} else {
			gl.glCopyTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, 0, 0, 2048, 1024, 0);
		}
		
		// settings
		gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		gl.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
	}	
	
	public void draw(GL10 gl, int frame) {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glFrontFace(GL10.GL_CCW);
		gl.glBindTexture(GL11.GL_TEXTURE_2D, mTexIndex[0]);

		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexBuffer);
		// Six unsigned-byte indices draw the two triangles of the quad.
		gl.glDrawElements(GL10.GL_TRIANGLES, 3*2, GL10.GL_UNSIGNED_BYTE, mIndexBuffer);

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}
}
