/*
 * Holds the Context that sprites need to reach resources, and turns a raw image resource into
 * texture data for whichever texture the caller has bound. setTexImage2D decodes without scaling,
 * repacks the bitmap's ARGB ints into the R, G, B (and A) byte order GL expects, uploads the
 * result and recycles the bitmap.
 */
package com.hu1.wallpaper.aurora2WXGATAB.gles10object;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Base of every drawable: keeps the Context and loads a res/raw image into the bound texture.
 */
public class GLES10Object {
	/*********************
	 * Field *************
	 *********************/
	private Context mContext;

	/*********************
	 * Method ************
	 *********************/
	public GLES10Object(Context context) {
		mContext = context;
	}

	/**
	 * Decodes the raw image and uploads it to the bound GL_TEXTURE_2D at level 0, as RGBA bytes,
	 * or as RGB bytes from an RGB_565 bitmap when useAlpha is false.
	 */
	public void setTexImage2D(GL10 gl, boolean useAlpha, int resourceId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Keeps the file's own pixel size instead of scaling it to screen density.
		options.inScaled = false;
		options.inPreferredConfig = useAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
		Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), resourceId, options);

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] argb = new int[width * height];
		bitmap.getPixels(argb, 0, width, 0, 0, width, height);
		ByteBuffer pixels = ByteBuffer.allocateDirect(argb.length * (useAlpha ? 4 : 3));
		for (int color : argb) {
			// The byte cast keeps only the low 8 bits, so shifts of 16 and 8 pick red and green;
			// 0xFF8040C0 yields 0x80, 0x40 and 0xC0.
			pixels.put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color);
			if (useAlpha)
				pixels.put((byte) (color >>> 24));
		}
		pixels.position(0);

		int format = useAlpha ? GL10.GL_RGBA : GL10.GL_RGB;
		gl.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format,
				GL10.GL_UNSIGNED_BYTE, pixels);
		bitmap.recycle();
	}
}
