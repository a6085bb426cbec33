/*
 * Draws an aurora band as a textured triangle strip of MAX_HEIGHT rows by two columns, whose
 * vertex x positions sway with a sine wave every frame. init builds the base mesh, texture
 * coordinates and indices in direct buffers, and creates the texture on the first non-preview init
 * or on every preview init. updateTexture loads another resource into the same texture name. Each
 * draw rebuilds the vertices from the unmoved copy through rippleItem, with a phase driven by the
 * frame number and by setMaxFrame; until setMaxFrame is called rippleSpeed is 0, so the wave does
 * not move. mInit, cleared by release, keeps one non-preview texture across repeated inits.
 */
package com.hu1.wallpaper.aurora2WXGATAB.gles10object;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GLES10Aurora extends GLES10Object {
	/*********************
	 * Field *************
	 *********************/
	private float mWidth, mHeight;
	private FloatBuffer mVertexBuffer;
	private FloatBuffer mTexBuffer;
	private ShortBuffer mIndexBuffer;
	/**
	 * item_vertex holds the positions for the current frame and is rewritten each draw from
	 * item_Ori_vertex, the unmoved base mesh.
	 */
	private float[] item_vertex;
	private float[] item_Ori_vertex;
	private float[] item_texCoord;
	private short[] item_Indices;
	private int mResourceId;
	private boolean mUseAlpha;
	private int[] mTexIndex;
	/**
	 * True once the non-preview texture exists; release clears it.
	 */
	private boolean mInit;
	
	public float mX = 0.0f;
	public float mY = 0.0f;
	public float mOpacity = 0.0f;
	public float mAngle = 0.0f;
	public float mScale = 0.0f;
	/**
	 * 40 rows give 80 vertices, which the strip draws as 78 triangles.
	 */
	private int MAX_HEIGHT = 40;
	/**
	 * Degrees-to-radians factor for the wave phase.
	 */
	private double PIOVER180 = 0.01745329252;
	private int MAX_FRAME = 0;
	/**
	 * Degrees of wave phase per frame, set by setMaxFrame.
	 */
	private float rippleSpeed = 0.0f;
	/*********************
	 * Method ************
	 *********************/
	public GLES10Aurora(Context context) {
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

		// 縦 MAX_HEIGHT 段 x 横 2 列の頂点メッシュ
		item_vertex = new float[ MAX_HEIGHT*2 * 3];
		item_Ori_vertex = new float[ MAX_HEIGHT*2 * 3];
		item_texCoord = new float[ MAX_HEIGHT*2 * 2];
		item_Indices = new short[MAX_HEIGHT*2];
				
		float item_width = mWidth;
		float item_height = mHeight;
		// For a height of 800 the row stride is 800/39, about 20.5, so the rows run from y 0 to y
		// 800.
		float item_h_stride = item_height/(MAX_HEIGHT-1);
		float texCoord_h_stride = (float)1/(MAX_HEIGHT-1);
		
		int count = 0;
		
		for(int h = 0; h < MAX_HEIGHT; h++){
			for(int w = 0; w < 2; w++){
				// Column 0 sits at x 0 and column 1 at x equal to the width; z is always 0.
				item_Ori_vertex[count] = item_vertex[count] = w * item_width;
				item_Ori_vertex[count+1] = item_vertex[count+1] = h * item_h_stride;
				
				item_Ori_vertex[count+2] = item_vertex[count+2] = 0;
				count += 3;
			}
		}

		// float has 4 bytes
		ByteBuffer vbbVtx = ByteBuffer.allocateDirect(item_vertex.length * 4);
		vbbVtx.order(ByteOrder.nativeOrder());
		mVertexBuffer = vbbVtx.asFloatBuffer();
		mVertexBuffer.put(item_vertex);
		mVertexBuffer.position(0);
		
		count = 0;
		
		// Rows are filled from the top index down, so vertex row h gets v = (39-h)/39: row 0 takes
		// v 1 and the top row takes v 0.
		for(int aa = (MAX_HEIGHT-1); aa >= 0; aa--){
			for(int bb = 0; bb < 2; bb++){
				item_texCoord[count] = bb * 1;
				item_texCoord[count+1] = aa * texCoord_h_stride;
				count += 2;
			}
		}
		
		// Vertices are stored as left, right for each row, so indices 0 to 79 in order form one
		// continuous strip.
		for(int aa = 0; aa < MAX_HEIGHT*2 ; aa++){
			item_Indices[aa] = (short)aa;
		}
		
		// float has 4 bytes
		ByteBuffer vbbTex = ByteBuffer.allocateDirect(item_texCoord.length * 4);
		vbbTex.order(ByteOrder.nativeOrder());
		mTexBuffer = vbbTex.asFloatBuffer();
		mTexBuffer.put(item_texCoord);
		mTexBuffer.position(0);

		ByteBuffer vbbIdx = ByteBuffer.allocateDirect(item_Indices.length * 4);
		vbbIdx.order(ByteOrder.nativeOrder());
		mIndexBuffer = vbbIdx.asShortBuffer();
		mIndexBuffer.put(item_Indices);
		mIndexBuffer.position(0);
		
		// Preview inits always create a fresh texture, and a non-preview init reuses the earlier
		// name once mInit is set.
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

	public void updateTexture(GL10 gl, int rsid) {
		mResourceId = rsid;
		
		// Reuses the texture name from init, so init must have run first.
		gl.glBindTexture(GLES20.GL_TEXTURE_2D, mTexIndex[0]);			
		setTexImage2D(gl, mUseAlpha, mResourceId);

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
		
		rippleItem(frame);	
		
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
		
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, (MAX_HEIGHT)*2, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
		
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	// 頂点の x 座標をサイン波で揺らす
	void rippleItem(int frame){
		// Phase in degrees: with MAX_FRAME 120, rippleSpeed is 3, so frame 10 gives 30 degrees.
		float waveRate = rippleSpeed*frame;
		
		// bb steps over x components. Each pass resets and offsets the x at bb and the x at bb+3
		// with the same phase, and the next pass overwrites bb+3 with its own phase, so only the
		// last vertex keeps its neighbour's offset.
		for(int bb = 0; bb < MAX_HEIGHT*6-3; bb+=3){

			item_vertex[bb] = item_Ori_vertex[bb];
			
			item_vertex[bb+3] = item_Ori_vertex[bb+3];
			
			// Phase is bb*4.5 degrees minus waveRate, with an amplitude of 10 units; for bb 3 at
			// waveRate 0 this gives sin(13.5 degrees)*10, about 2.33.
			item_vertex[bb] += (float)Math.sin((bb * PIOVER180*(4.5d) - PIOVER180*waveRate )) * 10;
			item_vertex[bb+3] += (float)Math.sin((bb * PIOVER180*(4.5d) - PIOVER180*waveRate )) * 10;

		}
		
		if(waveRate >= 360.0f){
			waveRate -= 360.0f;
		}
		
		// A new direct buffer is built each frame, and the glVertexPointer call that follows in
		// draw uses it.
		ByteBuffer vbb = ByteBuffer.allocateDirect(item_vertex.length * 4);  // (# of coordinate values * 4 bytes per float)
		vbb.order(ByteOrder.nativeOrder());
		mVertexBuffer = vbb.asFloatBuffer();
		mVertexBuffer.put(item_vertex);
		mVertexBuffer.position(0);
	}
	
	public void setMaxFrame(int frame) {
		MAX_FRAME = frame;
		// One full 360-degree wave cycle passes every MAX_FRAME frames.
		rippleSpeed = 360.0f / MAX_FRAME;
	}
	
	public void release(GL10 gl, boolean isPreview) {
		// Preview release leaves the flag set; after a non-preview release the next init creates a
		// new texture.
		if(!isPreview) mInit = false;
	}
}
