/*
 * Renders a layered night-sky live wallpaper with OpenGL ES 1.0 through the GLSurfaceView renderer
 * callbacks. The constructor allocates every sprite item. onSurfaceChanged then picks a landscape
 * or portrait layout in initObjectsData and loads each item's texture. onDrawFrame draws shine,
 * aurora, background, two twinkling star sets, a shooting star, tree and top overlay, each with
 * its own blend mode and parallax shift. A theme switch requested by changeAuroraTheme is applied
 * at the start of a frame and hidden by fading out a captured copy of the old frame over 24
 * frames, while touch events decide whether a gesture is a long press, which blocks theme changes.
 */
package com.hu1.wallpaper.aurora2WXGATAB.gles10renderer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import com.hu1.wallpaper.aurora2WXGATAB.R;
import com.hu1.wallpaper.aurora2WXGATAB.gles10object.GLES10Aurora;
import com.hu1.wallpaper.aurora2WXGATAB.gles10object.GLES10BG;
import com.hu1.wallpaper.aurora2WXGATAB.gles10object.GLES10Item;

import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLES10Renderer implements GLSurfaceView.Renderer {
	/**
	 * Set by setCancel; once true, onDrawFrame draws nothing and onSurfaceChanged stops loading
	 * textures after the current item.
	 */
	public boolean isCanceled = false;
	/**
	 * Raw texture resources laid out by index: 0-3 backgrounds per theme, 4 tree, 5 top, 6 shining
	 * star, 7-10 auroras per theme, 11-62 the 52 shooting-star frames, 63-162 the 100 shine
	 * frames; initObjectsData, updateTexture and onSurfaceChanged read it with these fixed
	 * offsets.
	 */
	public int[] resourceID = { R.raw.bg_01, R.raw.bg_02, R.raw.bg_03,
			R.raw.bg_04, R.raw.tree, R.raw.top, R.raw.shiningstar,
			R.raw.aurora_01, R.raw.aurora_02, R.raw.aurora_03,
			R.raw.aurora_04, R.raw.shootingstar01, R.raw.shootingstar02,
			R.raw.shootingstar03, R.raw.shootingstar04, R.raw.shootingstar05,
			R.raw.shootingstar06, R.raw.shootingstar07, R.raw.shootingstar08,
			R.raw.shootingstar09, R.raw.shootingstar10, R.raw.shootingstar11,
			R.raw.shootingstar12, R.raw.shootingstar13, R.raw.shootingstar14,
			R.raw.shootingstar15, R.raw.shootingstar16, R.raw.shootingstar17,
			R.raw.shootingstar18, R.raw.shootingstar19, R.raw.shootingstar20,
			R.raw.shootingstar21, R.raw.shootingstar22, R.raw.shootingstar23,
			R.raw.shootingstar24, R.raw.shootingstar25, R.raw.shootingstar26,
			R.raw.shootingstar27, R.raw.shootingstar28, R.raw.shootingstar29,
			R.raw.shootingstar30, R.raw.shootingstar31, R.raw.shootingstar32,
			R.raw.shootingstar33, R.raw.shootingstar34, R.raw.shootingstar35,
			R.raw.shootingstar36, R.raw.shootingstar37, R.raw.shootingstar38,
			R.raw.shootingstar39, R.raw.shootingstar40, R.raw.shootingstar41,
			R.raw.shootingstar42, R.raw.shootingstar43, R.raw.shootingstar44,
			R.raw.shootingstar45, R.raw.shootingstar46, R.raw.shootingstar47,
			R.raw.shootingstar48, R.raw.shootingstar49, R.raw.shootingstar50,
			R.raw.shootingstar51, R.raw.shootingstar52, R.raw.shine_00,
			R.raw.shine_01, R.raw.shine_02, R.raw.shine_03, R.raw.shine_04,
			R.raw.shine_05, R.raw.shine_06, R.raw.shine_07, R.raw.shine_08,
			R.raw.shine_09, R.raw.shine_10, R.raw.shine_11, R.raw.shine_12,
			R.raw.shine_13, R.raw.shine_14, R.raw.shine_15, R.raw.shine_16,
			R.raw.shine_17, R.raw.shine_18, R.raw.shine_19, R.raw.shine_20,
			R.raw.shine_21, R.raw.shine_22, R.raw.shine_23, R.raw.shine_24,
			R.raw.shine_25, R.raw.shine_26, R.raw.shine_27, R.raw.shine_28,
			R.raw.shine_29, R.raw.shine_30, R.raw.shine_31, R.raw.shine_32,
			R.raw.shine_33, R.raw.shine_34, R.raw.shine_35, R.raw.shine_36,
			R.raw.shine_37, R.raw.shine_38, R.raw.shine_39, R.raw.shine_40,
			R.raw.shine_41, R.raw.shine_42, R.raw.shine_43, R.raw.shine_44,
			R.raw.shine_45, R.raw.shine_46, R.raw.shine_47, R.raw.shine_48,
			R.raw.shine_49, R.raw.shine_50, R.raw.shine_51, R.raw.shine_52,
			R.raw.shine_53, R.raw.shine_54, R.raw.shine_55, R.raw.shine_56,
			R.raw.shine_57, R.raw.shine_58, R.raw.shine_59, R.raw.shine_60,
			R.raw.shine_61, R.raw.shine_62, R.raw.shine_63, R.raw.shine_64,
			R.raw.shine_65, R.raw.shine_66, R.raw.shine_67, R.raw.shine_68,
			R.raw.shine_69, R.raw.shine_70, R.raw.shine_71, R.raw.shine_72,
			R.raw.shine_73, R.raw.shine_74, R.raw.shine_75, R.raw.shine_76,
			R.raw.shine_77, R.raw.shine_78, R.raw.shine_79, R.raw.shine_80,
			R.raw.shine_81, R.raw.shine_82, R.raw.shine_83, R.raw.shine_84,
			R.raw.shine_85, R.raw.shine_86, R.raw.shine_87, R.raw.shine_88,
			R.raw.shine_89, R.raw.shine_90, R.raw.shine_91, R.raw.shine_92,
			R.raw.shine_93, R.raw.shine_94, R.raw.shine_95, R.raw.shine_96,
			R.raw.shine_97, R.raw.shine_98, R.raw.shine_99 }; // 0 ~ 162 (100)
	/**
	 * mThemeID selects one of four themes, 0-3, and is added to the background and aurora base
	 * indices; mFrame counts frames 0-239 and is passed to every draw call.
	 */
	private int mThemeID, mFrame;
	/**
	 * mXOffset and mYOffset are the parallax shift applied to most layers, set by onSurfaceChanged
	 * and setParallax; mPreBgAlpha is the current opacity of the fading captured frame.
	 */
	private float mXOffset, mYOffset, mPreBgAlpha;
	/**
	 * Layout values filled by initObjectsData; mGapX and mGapY scale the parallax offsets in
	 * setParallax.
	 */
	private float mBg_X, mBg_Y, mBg_W, mBg_H, mGapX, mGapY, mPreBg_W, mPreBg_H;

	private float mTree_X, mTree_Y, mTree_W, mTree_H;
	private int mBg_Image, mPreBg_Image, mAurora_Image,
			mShiningStar_Image, mTree_Image, mTop_Image;
	private float mTop_X, mTop_Y, mTop_W, mTop_H;
	private float mShootingStar_X, mShootingStar_Y, mShootingStar_W,
			mShootingStar_H;
	/**
	 * Ten candidate shooting-star positions, paired by index with shootingY and picked by
	 * m_randShoot.
	 */
	private float[] shootingX = new float[] { 120, 280, 350, 490, 560, 620,
			760, 830, 890, 950 };
	private float[] shootingY = new float[] { 200, 450, 300, 590, 400, 760,
			380, 460, 660, 520 };

	private float mShine_X, mShine_Y, mShine_W, mShine_H;
	private boolean isPreview;
	private float mShiningStar_W, mShiningStar_H;
	private boolean verticalMode, changeTheme = false;
	private Random mRandom = new Random();
	/**
	 * m_randShoot indexes shootingX and shootingY; m_shootingID is the current shooting-star
	 * frame, 0-51.
	 */
	private int m_randShoot, m_shootingID;
	/**
	 * shineID is the current shine frame, 0-99, and shineOffset its direction, +1 or -1;
	 * mFadeFrame counts frames of the theme fade.
	 */
	private int mFadeFrame, shineID, shineOffset;
	/**
	 * checkShootTime marks that the wait timestamp still has to be taken; fadeEffect is true while
	 * the captured old frame is being faded out.
	 */
	private boolean checkShootTime, fadeEffect;
	private long m_shootingDelay;
	private float m_shootingAlpha;

	private float mAurora_X, mAurora_Y, mAurora_W, mAurora_H;
	/**
	 * Gesture state from onTouchEvent; while isLongPress is true, theme changes are neither
	 * requested nor applied.
	 */
	private boolean isLongPress;
	private long mPressTime, mReleaseTime;
	private float mMouseMove, mXPressed;

	private float AURORA_MAX_ALPHA = 0.6f;

	/**
	 * Base x for the 50 first-set stars, with y, scale, starting alpha and per-frame alpha step in
	 * the matching tables below; stars at x <= 860 drift left and at x >= 1060 drift right.
	 */
	private float shiningStarX[] = { 80.0f, 95.0f, 120.0f, 180.0f, 200.0f,
			220.0f, 240.0f, 310.0f, 330.0f, 350.0f, 360.0f, 390.0f, 400.0f,
			460.0f, 510.0f, 550.0f, 620.0f, 650.0f, 680.0f, 750.0f, 880.0f,
			920.0f, 990.0f, 1010.0f, 1030.0f, 1060.0f, 1110.0f, 1180.0f,
			1200.0f, 1230.0f, 1260.0f, 1300.0f, 1310.0f, 1340.0f, 1460.0f,
			1480.0f, 1500.0f, 1520.0f, 1550.0f, 1580.0f, 1610.0f, 1650.0f,
			1700.0f, 1740.0f, 1780.0f, 1820.0f, 1840.0f, 1880.0f, 1890.0f,
			1900.0f };
	private float shiningStarY[] = { 620.0f, 330.0f, 160.0f, 490.0f, 480.0f,
			360.0f, 680.0f, 480.0f, 200.0f, 530.0f, 380.0f, 700.0f, 480.0f,
			160.0f, 620.0f, 460.0f, 280.0f, 510.0f, 340.0f, 160.0f, 580.0f,
			260.0f, 490.0f, 300.0f, 720.0f, 470.0f, 280.0f, 360.0f, 140.0f,
			460.0f, 260.0f, 620.0f, 420.0f, 180.0f, 690.0f, 510.0f, 400.0f,
			270.0f, 680.0f, 340.0f, 520.0f, 780.0f, 460.0f, 190.0f, 560.0f,
			410.0f, 600.0f, 580.0f, 490.0f, 530.0f };
	private float shiningStarS[] = { 1.2f, 0.4f, 1.5f, 0.9f, 0.6f, 1.3f, 0.8f,
			1.5f, 1.0f, 0.7f, 1.2f, 0.5f, 1.0f, 1.4f, 0.9f, 1.3f, 0.6f, 0.9f,
			1.0f, 0.5f, 0.8f, 1.3f, 0.5f, 1.2f, 1.5f, 0.4f, 1.5f, 0.7f, 1.0f,
			0.5f, 0.8f, 1.3f, 0.4f, 1.0f, 0.7f, 1.3f, 0.5f, 0.9f, 1.2f, 0.3f,
			0.8f, 1.3f, 1.0f, 1.4f, 0.8f, 1.5f, 0.7f, 1.0f, 0.5f, 1.3f };
	/**
	 * Each star's current alpha, changed in place every frame, so these values only set the
	 * starting phase of the twinkle.
	 */
	private float shiningStarA[] = { 1.0f, 0.1f, 0.6f, 0.2f, 0.8f, 0.3f, 0.7f,
			0.1f, 1.0f, 0.5f, 0.2f, 0.6f, 1.0f, 0.1f, 0.8f, 0.3f, 1.0f, 0.4f,
			0.2f, 1.0f, 0.2f, 0.8f, 0.3f, 0.7f, 0.1f, 1.0f, 0.5f, 0.8f, 0.2f,
			1.0f, 0.2f, 0.6f, 0.9f, 0.1f, 0.8f, 0.6f, 0.2f, 0.9f, 0.3f, 1.0f,
			0.3f, 0.8f, 0.5f, 0.2f, 0.9f, 0.2f, 0.6f, 0.3f, 0.7f, 0.1f };
	private float shiningStarOP[] = { 0.009f, 0.01f, 0.03f, 0.07f, 0.01f,
			0.004f, 0.09f, 0.01f, 0.03f, 0.06f, 0.08f, 0.02f, 0.05f, 0.01f,
			0.07f, 0.03f, 0.006f, 0.03f, 0.01f, 0.05f, 0.01f, 0.007f, 0.05f,
			0.02f, 0.007f, 0.02f, 0.05f, 0.03f, 0.008f, 0.01f, 0.05f, 0.02f,
			0.009f, 0.05f, 0.07f, 0.008f, 0.06f, 0.03f, 0.02f, 0.05f, 0.01f,
			0.05f, 0.009f, 0.06f, 0.007f, 0.02f, 0.008f, 0.08f, 0.05f, 0.01f };

	/**
	 * Second star set; only the first 30 entries of each of these tables are read, since
	 * mShiningStar2 holds 30 items.
	 */
	private float shiningStarX2[] = { 65.0f, 130.0f, 200.0f, 310.0f, 380.0f,
			80.0f, 160.0f, 220.0f, 280.0f, 320.0f, 420.0f, 460.0f, 560.0f,
			590.0f, 620.0f, 480.0f, 210.0f, 530.0f, 1000.0f, 1010.0f, 680.0f,
			720.0f, 760.0f, 850.0f, 910.0f, 990.0f, 1050.0f, 1130.0f, 1280.0f,
			1350.0f, 1100.0f, 1230.0f, 1340.0f, 1450.0f, 1500.0f, 1260.0f,
			1790.0f, 1410.0f, 1580.0f, 1790.0f, 1390.0f, 1420.0f, 1490.0f,
			1520.0f, 1590.0f, 1680.0f, 1750.0f, 1800.0f, 1860.0f, 1900.0f };
	private float shiningStarY2[] = { 360.0f, 280.0f, 580.0f, 680.0f, 310.0f,
			80.0f, 480.0f, 210.0f, 240.0f, 190.0f, 280.0f, 660.0f, 490.0f,
			300.0f, 420.0f, 380.0f, 200.0f, 480.0f, 150.0f, 620.0f, 500.0f,
			280.0f, 360.0f, 540.0f, 130.0f, 560.0f, 480.0f, 700.0f, 340.0f,
			160.0f, 260.0f, 320.0f, 520.0f, 300.0f, 620.0f, 120.0f, 480.0f,
			270.0f, 680.0f, 340.0f, 580.0f, 260.0f, 490.0f, 300.0f, 720.0f,
			100.0f, 280.0f, 360.0f, 140.0f, 460.0f };
	private float shiningStarS2[] = { 0.3f, 1.1f, 0.5f, 0.3f, 0.7f, 1.2f,
			0.8f, 0.3f, 0.8f, 1.0f, 0.6f, 0.9f, 0.2f, 0.6f, 0.7f, 0.8f, 0.3f,
			0.9f, 1.2f, 0.5f, 1.0f, 0.5f, 0.8f, 0.3f, 0.7f, 0.2f, 0.8f, 0.5f,
			0.2f, 1.0f, 0.3f, 0.7f, 0.4f, 0.9f, 0.8f, 0.3f, 0.8f, 0.2f, 0.6f,
			0.9f, 1.2f, 0.3f, 0.9f, 0.5f, 0.7f, 0.3f, 0.5f, 0.7f, 1.2f, 0.7f };
	private float shiningStarA2[] = { 0.2f, 0.8f, 0.3f, 0.7f, 0.8f, 1.0f,
			0.1f, 0.6f, 0.2f, 0.8f, 0.3f, 1.0f, 0.4f, 0.2f, 1.0f, 0.2f, 0.8f,
			0.3f, 0.7f, 0.8f, 1.0f, 1.0f, 0.4f, 0.8f, 0.3f, 0.3f, 0.7f, 0.5f,
			1.0f, 0.5f, 0.2f, 0.6f, 1.0f, 0.1f, 0.8f, 0.3f, 1.0f, 0.4f, 0.2f,
			1.0f, 0.2f, 0.8f, 0.3f, 0.7f, 0.8f, 1.0f, 1.0f, 0.4f, 0.8f, 0.3f };
	private float shiningStarOP2[] = { 0.03f, 0.08f, 0.05f, 0.01f, 0.09f,
			0.02f, 0.07f, 0.03f, 0.008f, 0.01f, 0.05f, 0.009f, 0.08f, 0.04f,
			0.01f, 0.01f, 0.007f, 0.05f, 0.02f, 0.07f, 0.01f, 0.05f, 0.03f,
			0.006f, 0.07f, 0.04f, 0.09f, 0.01f, 0.03f, 0.06f, 0.008f, 0.02f,
			0.05f, 0.01f, 0.07f, 0.03f, 0.06f, 0.03f, 0.01f, 0.05f, 0.01f,
			0.007f, 0.05f, 0.02f, 0.07f, 0.02f, 0.05f, 0.03f, 0.08f, 0.01f };

	/**
	 * Sprite items: 100 shine frames, 52 shooting-star frames, 50 drifting stars and 30 fixed
	 * stars, each given its texture in onSurfaceChanged.
	 */
	private GLES10Item mBg, mShine[] = new GLES10Item[100], mTree, mTop,
			mShootingStar[] = new GLES10Item[52],
			mShiningStar[] = new GLES10Item[50],
			mShiningStar2[] = new GLES10Item[30];
	private GLES10BG mPreBg;
	private GLES10Aurora mAurora;

	/**
	 * Per-star drift distance for the first set; it grows by mMoveVal each frame and returns to
	 * mMoveVal when the star leaves its bounds.
	 */
	private float mShiningMove[] = new float[50];
	private float mMoveVal = 0.13f;

	/**
	 * Allocates every item and seeds animation state; textures are loaded later in
	 * onSurfaceChanged, where a GL object is available.
	 */
	public GLES10Renderer(boolean isPreVie, Context context) {
		isPreview = isPreVie;
		verticalMode = false;
		// Random start position index, 0-9, for the first shooting star.
		m_randShoot = mRandom.nextInt(10);
		mThemeID = 0;
		m_shootingID = 0;
		m_shootingDelay = 0;
		changeTheme = false;
		m_shootingAlpha = 1.0f;
		checkShootTime = false;
		shineID = 0;
		shineOffset = 1;
		fadeEffect = false;
		mFadeFrame = 0;
		mPreBgAlpha = 0.96f;
		isLongPress = false;
		mPressTime = 0;
		mReleaseTime = 0;
		mMouseMove = 0;
		mXPressed = 0;
		for (int i = 0; i < 52; i++) {
			mShootingStar[i] = new GLES10Item(context);
		}
		for (int i = 0; i < 50; i++) {
			mShiningStar[i] = new GLES10Item(context);
			// mOpacity is used as a signed per-frame alpha step, not an absolute opacity; it
			// starts as the star's positive step.
			mShiningStar[i].mOpacity = shiningStarOP[i];
			mShiningMove[i] = mMoveVal;
		}
		for (int i = 0; i < 30; i++) {
			mShiningStar2[i] = new GLES10Item(context);
			mShiningStar2[i].mOpacity = shiningStarOP2[i];
		}
		for (int i = 0; i < 100; i++) {
			mShine[i] = new GLES10Item(context);
		}
		mBg = new GLES10Item(context);
		mPreBg = new GLES10BG(context);
		mAurora = new GLES10Aurora(context);
		mTree = new GLES10Item(context);
		mTop = new GLES10Item(context);
		// Matches the 240-frame wrap of mFrame in onDrawFrame.
		mAurora.setMaxFrame(240);
	}

	public void onDrawFrame(GL10 gl) {
		if (isCanceled)
			return;
		// Wraps the frame counter so it stays in 0-239.
		if (mFrame >= 240)
			mFrame = 0;
		// Check theme changing
		if (changeTheme && !isLongPress) {
			// Cleared first, so that a tap during the swap below is kept for a later frame.
			changeTheme = false;
			// The frame still showing the old theme is captured before updateTexture swaps the
			// background and aurora textures, so the fade below can draw it over the new theme.
			mPreBg.captureToFramebuffer(gl);
			updateTexture(gl);
			fadeEffect = true;
			mFadeFrame = 0;
			mPreBgAlpha = 0.96f;
		}
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		gl.glEnable(GL10.GL_BLEND);

		// Blend result is src * srcAlpha + dst * factor; here the factor is zero, so the shine
		// replaces what is in the buffer, scaled by its alpha of 0.7.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ZERO);
		// Draw the Shine component
		drawShine(gl);
		// Draw the Aurora effect
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_SRC_ALPHA);
		// Drawn with the destination scaled by the aurora's own source alpha, so the shine already
		// in the buffer is dimmed under it.
		drawAurora(gl);
		// Draw background
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_DST_ALPHA);
		// The blend set above weights what is already drawn by its destination alpha.
		drawBG(gl);
		// Standard alpha blending for all remaining sprite layers.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		// Draw the shining star
		drawShiningStar(gl);
		drawShiningStar2(gl);
		// Draw the shooting star
		drawShootingStar(gl);
		// Draw the tree
		drawTree(gl);
		// Draw the top layer
		drawTop(gl);
		// Incremented after all layers, so every layer in one frame sees the same frame number.
		mFrame++;
		gl.glDisable(GL10.GL_BLEND);
		// Fade part
		if (fadeEffect) {
			// Draws the captured previous frame over the finished scene with falling alpha.
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glLoadIdentity();
			gl.glTranslatef(0, 0, 0);
			gl.glColor4f(1.0f, 1.0f, 1.0f, mPreBgAlpha);
			mPreBg.draw(gl, mFrame);
			// Alpha steps down by 0.96 / 23, about 0.042 per frame: drawn at 0.96, 0.918 and so
			// on, near 0 on the 24th frame, when mFadeFrame passes 23 and the fade ends.
			mPreBgAlpha -= 0.96f / 23;
			mFadeFrame++;
			if (mFadeFrame > 23) {
				mFadeFrame = 0;
				fadeEffect = false;
				mPreBgAlpha = 0.96f;
			}
			gl.glDisable(GL10.GL_BLEND);
		}
	}

	public void drawBG(GL10 gl) {
		gl.glLoadIdentity();
		// Background moves at half the horizontal parallax and full vertical parallax; z -60 puts
		// it behind the stars.
		gl.glTranslatef(mBg_X + mXOffset * 0.5f, mBg_Y + mYOffset, -60.0f);
		mBg.draw(gl, mFrame);
		checkGlError(gl, "mBg.draw()");
	}

	public void drawShine(GL10 gl) {
		// Begin shine animation
		shineID += shineOffset;
		// Ping-pongs through the frames: shineID goes 1, 2 up to 99, then 98 down to 0, then up
		// again, so a full cycle takes 198 frames.
		if (shineID == 99)
			shineOffset = -1;
		else if (shineID == 0)
			shineOffset = 1;
		gl.glColor4f(1.0f, 1.0f, 1.0f, 0.7f);
		gl.glLoadIdentity();
		// Shine follows full horizontal parallax but ignores the vertical offset.
		gl.glTranslatef(mShine_X + mXOffset, mShine_Y, -80.0f);
		mShine[shineID].draw(gl, mFrame);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		checkGlError(gl, "shine.draw()");
	}

	public void drawAurora(GL10 gl) {
		gl.glLoadIdentity();
		gl.glTranslatef(mAurora_X + mXOffset, mAurora_Y + mYOffset, -90.0f);
		// The extra -100 shift and the 1.2 horizontal scale below stretch the aurora sideways; a z
		// scale of 0 flattens it.
		gl.glTranslatef(-100.0f, 0.0f, 0.0f);
		// Scale aurora
		gl.glScalef(1.2f, 1.0f, 0.0f);
		gl.glColor4f(1.0f, 1.0f, 1.0f, AURORA_MAX_ALPHA);
		mAurora.draw(gl, mFrame);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		checkGlError(gl, "aurora.draw()");
	}

	public void drawTree(GL10 gl) {
		gl.glLoadIdentity();
		// Tree moves with full horizontal and half vertical parallax, at z -5, the nearest of the
		// parallax layers.
		gl.glTranslatef(mTree_X + mXOffset, mTree_Y + mYOffset / 2.0f, -5.0f);
		mTree.draw(gl, mFrame);
		checkGlError(gl, "tree.draw()");
	}

	public void drawShiningStar(GL10 gl) {
		// Band around x 960, from 860 to 1060, whose stars move only vertically; stars left of it
		// drift left and stars right of it drift right.
		float left = (960 - 100);
		float right = (960 + 100);
		int i = 0;
		for (i = 0; i < 50; i++) {
			// Alpha bounces: the signed step is added, then flipped negative at 1.0 and positive
			// at 0.1. Star 0 starts at 1.0 with step 0.009, reaches 1.009 on the first frame, then
			// fades down for about 100 frames.
			shiningStarA[i] += mShiningStar[i].mOpacity;
			if (shiningStarA[i] <= 0.1f)
				mShiningStar[i].mOpacity = shiningStarOP[i];
			else if (shiningStarA[i] >= 1.0f)
				mShiningStar[i].mOpacity = shiningStarOP[i] * -1;
			gl.glColor4f(1.0f, 1.0f, 1.0f, shiningStarA[i]);
			gl.glLoadIdentity();
			// Stars away from the center drift outward
			if (shiningStarX[i] <= left) {
				// Position is recomputed each frame from the base point plus the growing drift, so
				// no error builds up; stars above y 400 move up and the rest move down.
				mShiningStar[i].mX = shiningStarX[i] - mShiningMove[i];
				if (shiningStarY[i] < 400)
					mShiningStar[i].mY = shiningStarY[i] - mShiningMove[i];
				else
					mShiningStar[i].mY = shiningStarY[i] + mShiningMove[i];
				// Leaving the 0-1920 by 0-800 area resets the star to its base point. Star 0 at x
				// 80 drifts 0.13 more each frame and passes x 0 after 616 frames.
				if (mShiningStar[i].mX < 0 || mShiningStar[i].mY < 0
						|| mShiningStar[i].mY > (400 * 2)) {
					// Reset
					mShiningStar[i].mX = shiningStarX[i];
					mShiningStar[i].mY = shiningStarY[i];
					mShiningMove[i] = mMoveVal;
				}

			} else if (shiningStarX[i] >= right) {
				mShiningStar[i].mX = shiningStarX[i] + mShiningMove[i];
				if (shiningStarY[i] < 400)
					mShiningStar[i].mY = shiningStarY[i] - mShiningMove[i];
				else
					mShiningStar[i].mY = shiningStarY[i] + mShiningMove[i];
				// Right-side stars reset once past x 1920 or outside y 0-800.
				if (mShiningStar[i].mX > (960 * 2) || mShiningStar[i].mY < 0
						|| mShiningStar[i].mY > (400 * 2)) {
					// Reset
					mShiningStar[i].mX = shiningStarX[i];
					mShiningStar[i].mY = shiningStarY[i];
					mShiningMove[i] = mMoveVal;
				}
			} else {
				mShiningStar[i].mX = shiningStarX[i];
				if (shiningStarY[i] < 400)
					mShiningStar[i].mY = shiningStarY[i] - mShiningMove[i];
				else
					mShiningStar[i].mY = shiningStarY[i] + mShiningMove[i];
				// Center-band stars keep their x, so only the vertical limits are checked.
				if (mShiningStar[i].mY < 0 || mShiningStar[i].mY > 800) {
					// Reset
					mShiningStar[i].mX = shiningStarX[i];
					mShiningStar[i].mY = shiningStarY[i];
					mShiningMove[i] = mMoveVal;
				}
			}
			// In portrait the stars are shifted up 240 units; the 0.8 parallax factor lies between
			// the background's and the nearer layers'.
			if (verticalMode) {
				gl.glTranslatef(mShiningStar[i].mX + (mXOffset * 0.8f),
						mShiningStar[i].mY + 240, -30.0f);
			} else
				gl.glTranslatef(mShiningStar[i].mX + (mXOffset * 0.8f),
						mShiningStar[i].mY, -30.0f);
			// Scaling after the translation resizes the 32-unit sprite at its placed position; a z
			// scale of 0 flattens it.
			gl.glScalef(shiningStarS[i], shiningStarS[i], 0.0f);
			mShiningStar[i].draw(gl, mFrame);
			// Drift grows after the draw, so a star that was just reset draws one frame at its
			// base point.
			mShiningMove[i] += mMoveVal;
		}
		// Colour goes back to opaque white so later layers are not tinted by the last star's
		// alpha.
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		checkGlError(gl, "shining star.draw()");
	}

	public void drawShiningStar2(GL10 gl) {
		for (int i = 0; i < 30; i++) {
			// Same bounce as the first set, but the alpha turns back at 0.8 instead of 1.0.
			shiningStarA2[i] += mShiningStar2[i].mOpacity;
			if (shiningStarA2[i] <= 0.1f)
				mShiningStar2[i].mOpacity = shiningStarOP2[i];
			else if (shiningStarA2[i] >= 0.8f)
				mShiningStar2[i].mOpacity = shiningStarOP2[i] * -1;
			gl.glColor4f(1.0f, 1.0f, 1.0f, shiningStarA2[i]);
			gl.glLoadIdentity();
			// Base coordinates are copied every frame, so these stars never drift; the 0.7
			// parallax factor moves them less than the first set.
			mShiningStar2[i].mX = shiningStarX2[i];
			mShiningStar2[i].mY = shiningStarY2[i];
			if (verticalMode) {
				gl.glTranslatef(mShiningStar2[i].mX + (mXOffset * 0.7f),
						mShiningStar2[i].mY + 240, -30.0f);
			} else
				gl.glTranslatef(mShiningStar2[i].mX + (mXOffset * 0.7f),
						mShiningStar2[i].mY, -30.0f);

			gl.glScalef(shiningStarS2[i], shiningStarS2[i], 0.0f);
			mShiningStar2[i].draw(gl, mFrame);
		}
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		checkGlError(gl, "shining star.draw()");
	}

	public void drawShootingStar(GL10 gl) {
		// Frame 0 arms checkShootTime, so the wait timestamp is taken only once per pass.
		if (m_shootingID == 0)
			checkShootTime = true;
		// Frames advance one per draw up to 51; at 51 the star is made invisible and held until 10
		// seconds after its first invisible frame.
		if (m_shootingID < 51) {
			m_shootingID++;
		} else {
			m_shootingAlpha = 0.0f;
			if (checkShootTime) {
				m_shootingDelay = System.currentTimeMillis();
				checkShootTime = false;
			}
			// Wait 10 seconds before the next shooting star
			if (System.currentTimeMillis() - m_shootingDelay > 10000) {
				// Random a position
				m_randShoot = mRandom.nextInt(10);
				// Resetting shooting star
				m_shootingAlpha = 1.0f;
				m_shootingID = 0;
			}
		}
		gl.glLoadIdentity();
		// The two translations add the random start point to the half-sprite offset plus
		// horizontal parallax; vertical parallax is not applied.
		gl.glTranslatef(shootingX[m_randShoot], shootingY[m_randShoot], 0.0f);
		gl.glTranslatef(mShootingStar_X + mXOffset, mShootingStar_Y, -20.0f);
		gl.glColor4f(1.0f, 1.0f, 1.0f, m_shootingAlpha);
		// During the wait, frame 51 is still drawn, but with alpha 0.
		mShootingStar[m_shootingID].draw(gl, mFrame);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		checkGlError(gl, "shooting star.draw()");
	}

	public void drawTop(GL10 gl) {
		gl.glLoadIdentity();
		// Top overlay ignores parallax, sits at half the virtual screen width and height at z 0,
		// and is drawn at 80% opacity.
		gl.glTranslatef(mTop_X, mTop_Y, 0.0f);
		gl.glColor4f(1.0f,1.0f,1.0f,0.8f);
		mTop.draw(gl, mFrame);
		gl.glColor4f(1.0f,1.0f,1.0f,1.0f);
		checkGlError(gl, "top.draw()");
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		int i = 0;
		// Portrait when the surface is taller than wide; this choice drives the layout, the star
		// shift and the projection.
		if (width < height)
			verticalMode = true;
		else
			verticalMode = false;

		// Preview uses fixed offsets; a later setParallax call replaces them.
		if (isPreview) {
			if (!verticalMode) {
				mYOffset = -300.0f;
				mXOffset = -300.0f;
			} else {
				mXOffset = -600.0f;
				mYOffset = 0.0f;
			}
		} else {
			mXOffset = 0.0f;
			mYOffset = 0.0f;
		}
		// Layout must be filled before the init calls below read the sizes and image ids; it also
		// resets mFrame.
		initObjectsData(verticalMode);
		// Each init is followed by a cancel check, so loading can stop part way.
		if (isCanceled)
			return;
		for (i = 0; i < 52; i++) {
			// Shooting-star frame i uses resourceID[11 + i], indices 11-62.
			mShootingStar[i].init(gl, isPreview, mShootingStar_W,
					mShootingStar_H, true, resourceID[i + 11]);
			if (isCanceled)
				return;
		}
		for (i = 0; i < 50; i++) {
			// All 80 stars of both sets share the one shining-star texture.
			mShiningStar[i].init(gl, isPreview, mShiningStar_W,
					mShiningStar_H, true, mShiningStar_Image);
			if (isCanceled)
				return;
		}
		for (i = 0; i < 30; i++) {
			mShiningStar2[i].init(gl, isPreview, mShiningStar_W,
					mShiningStar_H, true, mShiningStar_Image);
			if (isCanceled)
				return;
		}
		
		for (i = 0; i < 100; i++) {
			// Shine frame i uses resourceID[63 + i], indices 63-162.
			mShine[i].init(gl, isPreview, mShine_W, mShine_H, true,
					resourceID[i + 63]);
			if (isCanceled)
				return;
		}
		// The captured-frame layer is sized to the full virtual screen and starts with the current
		// background image.
		mPreBg.init(gl, isPreview, mPreBg_W, mPreBg_H, false, mPreBg_Image);
		if (isCanceled)
			return;
		mBg.init(gl, isPreview, mBg_W, mBg_H, false, mBg_Image);
		if (isCanceled)
			return;
		mAurora.init(gl, isPreview, mAurora_W, mAurora_H, true, mAurora_Image);
		if (isCanceled)
			return;
		mTree.init(gl, isPreview, mTree_W, mTree_H, true, mTree_Image);
		if (isCanceled)
			return;
		mTop.init(gl, isPreview, mTop_W, mTop_H, true, mTop_Image);
		if (isCanceled)
			return;
		// The projection maps a fixed 1280x800 or 800x1280 virtual space onto the real viewport,
		// so all layout values are independent of pixel size; depths -10 to 10000 cover the
		// layers' z values of 0 down to -90.
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		if (!verticalMode)
			gl.glOrthof(0.0f, 1280.0f, 0.0f, 800.0f, -10.0f, 10000.0f);
		else
			gl.glOrthof(0.0f, 800.0f, 0.0f, 1280.0f, -10.0f, 10000.0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	/**
	 * Releases each item's resources, passing isPreview as init received it.
	 */
	public void GLDestroy(GL10 gl) {
		int i = 0;
		for (i = 0; i < 52; i++) {
			mShootingStar[i].release(gl, isPreview);
		}
		for (i = 0; i < 50; i++) {
			mShiningStar[i].release(gl, isPreview);
		}
		for (i = 0; i < 100; i++) {
			mShine[i].release(gl, isPreview);
		}
		mBg.release(gl, isPreview);
		mAurora.release(gl, isPreview);
		mTree.release(gl, isPreview);
		mTop.release(gl, isPreview);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Transparent black clear; the LEQUAL depth test lets a layer drawn at equal depth still
		// pass.
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glClearDepthf(1.0f);
		gl.glDepthFunc(GL10.GL_LEQUAL);
	}

	private void initObjectsData(boolean isVertical) {
		// Restarts every animation keyed on mFrame whenever the layout is rebuilt.
		mFrame = 0;

		// Bg
		mBg_Image = resourceID[mThemeID + 0];
		mPreBg_Image = mBg_Image;
		// Aurora
		mAurora_Image = resourceID[mThemeID + 7];
		// Shining Star
		mShiningStar_Image = resourceID[6];
		// Tree
		mTree_Image = resourceID[4];
		// Top
		mTop_Image = resourceID[5];
		if (!isVertical) { // 1280x800
			// Gaps are layer size minus screen size: 1920 - 1280 = 640 and 1408 - 800 = 608.
			// setParallax scales its offsets by these.
			mGapX = 640;
			mGapY = 608;
			// Bg
			mBg_W = 1920;
			mBg_H = 1408;
			mBg_X = 960 - 100;
			mBg_Y = 352 * 2;
			// Shine
			mShine_W = 1920;
			mShine_H = 1408;
			mShine_X = 960;
			mShine_Y = 352 * 2;
			// Shooting star
			mShootingStar_W = 280;
			mShootingStar_H = 145;
			// Half the sprite size, added in drawShootingStar to the random start point.
			mShootingStar_X = mShootingStar_W / 2;
			mShootingStar_Y = mShootingStar_H / 2;
			// Aurora
			mAurora_W = 1920;
			mAurora_H = 1408;
			mAurora_X = 0.0f;
			mAurora_Y = 0.0f;
			// Tree
			mTree_W = 1920;
			mTree_H = 314;
			mTree_X = 960;
			mTree_Y = 36 * 2;
			// Shining Star
			mShiningStar_W = 32;
			mShiningStar_H = 32;
			// Top
			mTop_W = 1280;
			mTop_H = 800;
			mTop_X = 1280 / 2;
			mTop_Y = 800 / 2;
			// Pre BG
			mPreBg_W = 1280;
			mPreBg_H = 800;
		} else { // 800x1280
			// Portrait gaps: 960 + 160 = 1120 horizontally and 64 * 2 = 128 vertically.
			mGapX = (1920 / 2) + 160;
			mGapY = 64 * 2;
			// Bg
			mBg_W = 1920;
			mBg_H = 1408;
			mBg_X = 380 * 2;
			mBg_Y = 327 * 2;
			// Shine
			mShine_W = 1920;
			mShine_H = 1408;
			mShine_X = 960;
			mShine_Y = 352 * 2;
			// Shooting star
			mShootingStar_W = 280;
			mShootingStar_H = 145;
			mShootingStar_X = mShootingStar_W / 2;
			mShootingStar_Y = mShootingStar_H / 2;

			// Tree
			mTree_W = 1920;
			mTree_H = 314;
			mTree_X = 960;
			// The tree sits higher in portrait, at y 157 instead of 72.
			mTree_Y = 78.5f * 2;
			// Aurora
			mAurora_W = 1920;
			mAurora_H = 1408;
			mAurora_X = 0.0f;
			mAurora_Y = 0.0f;
			// Shining Star
			mShiningStar_W = 32;
			mShiningStar_H = 32;
			// Top
			mTop_W = 800;
			mTop_H = 1280;
			mTop_X = 800 / 2;
			mTop_Y = 1280 / 2;
			// Pre BG
			mPreBg_W = 800;
			mPreBg_H = 1280;
		}
	}

	public void updateTexture(GL10 gl) {
		// Does nothing during a long press.
		if (!isLongPress) {
			changeTheme = false;
			// Cycles 0, 1, 2, 3, 0, so both resource offsets stay valid.
			if (mThemeID >= 3)
				mThemeID = 0;
			else
				mThemeID++;
			// Update Bg
			mBg_Image = resourceID[mThemeID + 0];
			// Existing items get new textures in place; mPreBg is left alone, so it still holds
			// the captured old frame.
			mBg.updateTexture(gl, mBg_Image);
			mPreBg_Image = mBg_Image;
			// Update Aurora
			mAurora_Image = resourceID[mThemeID + 7];
			mAurora.updateTexture(gl, mAurora_Image);
		}
	}

	/**
	 * Only sets a flag; the swap happens at the start of the next onDrawFrame that runs without a
	 * long press.
	 */
	public void changeAuroraTheme() {
		if (!isLongPress)
			changeTheme = true;
	}

	public void setParallax(float xOff, float yOff) {
		// Maps an offset of 0 to -0.5 gap and 1 to -1.5 gap; in landscape, xOff 0.5 gives (-0.5 -
		// 0.5) * 640 = -640. Before the first onSurfaceChanged both gaps are 0, so the offsets
		// stay 0.
		mXOffset = (-xOff - 0.5f) * mGapX;
		mYOffset = (-yOff - 0.5f) * mGapY;
	}

	public void onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// A long drag counts as a long press
			mMouseMove = event.getX() - mXPressed;
			if (Math.abs(mMouseMove) > 100.0f) {
				isLongPress = true;
			}
			break;
		case MotionEvent.ACTION_DOWN:
			// Each new press clears the long-press state and records the press time and x.
			isLongPress = false;
			mPressTime = System.currentTimeMillis();
			mXPressed = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			mReleaseTime = System.currentTimeMillis();
			mReleaseTime = mReleaseTime - mPressTime;
			// A hold of more than 500 ms counts as a long press; a shorter tap clears the flag and
			// allows theme changes.
			if (mReleaseTime > 500)
				isLongPress = true;
			else
				isLongPress = false;
		default:
			break;
		}
	}

	private void checkGlError(GL10 gl, String op) {
		int error;
		// Drains every queued GL error and logs each under the given operation name.
		while ((error = gl.glGetError()) != GL10.GL_NO_ERROR) {
			Log.e("GLES10HUONE", op + ": glError " + error);
		}
	}

	public void setCancel() {
		// Read by onDrawFrame and onSurfaceChanged; nothing in this class sets it back to false.
		isCanceled = true;
	}
}
