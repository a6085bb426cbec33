package com.hu1.wallpaper.aurora2WXGATAB.gles10renderer;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.hu1.wallpaper.aurora2WXGATAB.GLLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The renderer's own rules, driven frame by frame on the GL stand-in's recording GL10.
 */
@RunWith(RobolectricTestRunner.class)
public class GLES10RendererTest {
	/**
	 * One texture per sprite frame: 52 shooting-star, 50 + 30 star, 100 shine and 5 more, 237 in
	 * all.
	 */
	private static final int SPRITES = 52 + 50 + 30 + 100 + 5;
	private final GL10 gl = (GL10) ((EGL10) EGLContext.getEGL()).eglCreateContext(null, null, null, null).getGL();

	private GLES10Renderer renderer(boolean preview, int width, int height) {
		GLLog.LOG.clear();
		GLES10Renderer renderer = new GLES10Renderer(preview, RuntimeEnvironment.getApplication());
		renderer.onSurfaceChanged(gl, width, height);
		return renderer;
	}

	private void draw(GLES10Renderer renderer, int frames) {
		for (int i = 0; i < frames; i++)
			renderer.onDrawFrame(gl);
	}

	private static float alpha(Object[] glColor4f) {
		return (float) glColor4f[4];
	}

	@Test
	public void themesCycleAndEachChangeFadesFor24Frames() {
		GLES10Renderer renderer = renderer(false, 1280, 800);
		// bg_02, bg_03, bg_04, then back to bg_01.
		for (int background : new int[] { 0x301040, 0x083838, 0x402010, 0x101848 }) {
			GLLog.LOG.clear();
			renderer.changeAuroraTheme();
			// 30 frames cover the 24-frame fade with room to spare.
			draw(renderer, 30);
			assertEquals(1, GLLog.count("glCopyTexImage2D"));
			assertEquals(background, GLLog.firstPixel(GLLog.calls("glTexImage2D").get(0)));
			List<Object[]> fade = GLLog.after(new Object[] { "glTranslatef", 0f, 0f, 0f }, "glColor4f");
			assertEquals(24, fade.size());
			assertEquals(0.96f, alpha(fade.get(0)), 1e-6f);
			// The 24th alpha is 0.96 less 23 steps of 0.96/23; the wider tolerance allows float
			// rounding over those steps.
			assertEquals(0f, alpha(fade.get(23)), 1e-5f);
		}
	}

	@Test
	public void shineBouncesBetweenItsFirstAndLastFrame() {
		GLES10Renderer renderer = renderer(false, 1280, 800);
		// Textures are made in init order: 52 shooting-star, 50 + 30 star, then 100 shine frames.
		List<Integer> shine = new ArrayList<>();
		// Element 2 is the array that glGenTextures filled; calls 132 to 231 are the shine, since
		// 52 + 50 + 30 = 132 names come first.
		for (Object[] call : GLLog.calls("glGenTextures").subList(132, 232))
			shine.add(((int[]) call[2])[0]);
		GLLog.LOG.clear();
		draw(renderer, 200);
		List<Integer> frames = new ArrayList<>();
		for (Object[] call : GLLog.calls("glBindTexture"))
			if (shine.contains(call[2]))
				frames.add(shine.indexOf(call[2]));
		// A ping-pong: 1 to 99, back down to 0, then up again, 99 + 99 + 2 = 200 entries for 200
		// draws.
		List<Integer> expected = new ArrayList<>();
		for (int i = 1; i <= 99; i++)
			expected.add(i);
		for (int i = 98; i >= 0; i--)
			expected.add(i);
		expected.addAll(Arrays.asList(1, 2));
		assertEquals(expected, frames);
	}

	@Test
	public void shootingStarPlaysOnceThenHides() {
		GLES10Renderer renderer = renderer(false, 1280, 800);
		draw(renderer, 60);
		// Each glColor4f right after the shooting star's translation holds that frame's alpha at
		// index 4.
		List<Object[]> shots = GLLog.after(new Object[] { "glTranslatef", 140f, 72.5f, -20f }, "glColor4f");
		assertEquals(60, shots.size());
		for (int i = 0; i < 60; i++)
			assertEquals("frame " + i, i < 51 ? 1f : 0f, alpha(shots.get(i)), 0f);
	}

	@Test
	public void orientationFollowsTheSurface() {
		GLES10Renderer renderer = renderer(false, 800, 1280);
		assertArrayEquals(new Object[] { "glOrthof", 0f, 800f, 0f, 1280f, -10f, 10000f }, GLLog.calls("glOrthof").get(0));
		// Portrait gaps are 1120 by 128: the last page moves the tree by the whole gap.
		renderer.setParallax(0.5f, 0f);
		draw(renderer, 1);
		assertTrue(GLLog.drew(960 - 1120, 157 - 64 / 2, -5));

		// A square surface counts as landscape.
		renderer.onSurfaceChanged(gl, 1000, 1000);
		// 1000 x 1000 gets the landscape 1280 x 800 projection, not its own size.
		assertArrayEquals(new Object[] { "glOrthof", 0f, 1280f, 0f, 800f, -10f, 10000f }, GLLog.calls("glOrthof").get(1));
	}

	@Test
	public void previewMakesTexturesOnEveryInit() {
		GLES10Renderer preview = renderer(true, 800, 1280);
		preview.onSurfaceChanged(gl, 800, 1280);
		// The second onSurfaceChanged in preview makes all 237 textures again, 474 names in all.
		assertEquals(2 * SPRITES, GLLog.count("glGenTextures"));
		draw(preview, 1);
		// The portrait preview shift is fixed at 600 px on x: the tree sits at 360.
		assertTrue("portrait preview offset", GLLog.drew(960 - 600, 157, -5));

		GLES10Renderer wallpaper = renderer(false, 1280, 800);
		wallpaper.onSurfaceChanged(gl, 1280, 800);
		// The wallpaper renderer's second onSurfaceChanged reuses its textures, so only the first
		// call generated names.
		assertEquals(SPRITES, GLLog.count("glGenTextures"));
	}

	@Test
	public void dragOverAHundredPixelsBlocksTheThemeChange() {
		GLES10Renderer renderer = renderer(false, 1280, 800);
		// DOWN at 150, then MOVE to 251 is 101 px and blocks the change; MOVE to 250 is 100 px and
		// does not.
		for (float to : new float[] { 251, 250 }) {
			long now = SystemClock.uptimeMillis();
			renderer.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 400, 0));
			renderer.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, to, 400, 0));
			renderer.changeAuroraTheme();
			draw(renderer, 1);
		}
		// Only the drag of exactly 100 px let the theme change.
		assertEquals(1, GLLog.count("glCopyTexImage2D"));
	}

	@Test
	public void afterCancelNothingLoadsOrDraws() {
		GLES10Renderer renderer = new GLES10Renderer(false, RuntimeEnvironment.getApplication());
		// Cancelled before any surface, the renderer must leave both later calls without a single
		// GL call.
		renderer.setCancel();
		GLLog.LOG.clear();
		renderer.onSurfaceChanged(gl, 1280, 800);
		draw(renderer, 1);
		assertTrue(GLLog.LOG.isEmpty());
	}
}
