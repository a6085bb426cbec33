/*
 * Drives the Wallpaper service end to end under Robolectric and checks what it does through the
 * logged EGL and GL calls. attach binds the service, captures the engine that the connection
 * receives, shows it and waits for a first swapped frame. Each test then sends offsets, taps,
 * touches, surface changes or destruction, and polls the log with await, because drawing runs on
 * the engine's own thread rather than the main looper. clearLog empties the shared log before each
 * test. detach destroys the engine and waits for eglTerminate, so no render thread keeps writing
 * into the next test's log.
 */
package com.hu1.wallpaper.aurora2WXGATAB;

import static com.hu1.wallpaper.aurora2WXGATAB.GLLog.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Binder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.IWindow;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * What the wallpaper does, run as the live-wallpaper picker runs it: the service is bound, an
 * engine attached to a 1280x800 landscape surface, shown, scrolled, tapped and touched.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class WallpaperTest {
	/**
	 * Set by attach; detach calls destroy on it, so every test must attach first.
	 */
	private IWallpaperEngine engine;

	@Before
	public void clearLog() {
		LOG.clear();
	}

	@After
	public void detach() throws Exception {
		engine.destroy();
		idle();
		await(() -> count("eglTerminate") > 0);
	}

	private void attach(boolean preview) throws Exception {
		// A one-element array lets the anonymous connection pass the engine out of attachEngine.
		IWallpaperEngine[] attached = new IWallpaperEngine[1];
		IWallpaperConnection connection = new IWallpaperConnection.Stub() {
			public void attachEngine(IWallpaperEngine engine, int displayId) { attached[0] = engine; }
			public void engineShown(IWallpaperEngine engine) {}
			public ParcelFileDescriptor setWallpaper(String name) { return null; }
			public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) {}
			public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) {}
		};
		IWallpaperService.Stub.asInterface(Robolectric.setupService(Wallpaper.class)
				.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)))
				.attach(connection, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview,
						1280, 800, new Rect(), Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null);
		// The engine reaches attached[0] only after the main looper runs the queued attach work,
		// so the looper is idled before it is read.
		idle();
		engine = attached[0];
		engine.setVisibility(true);
		idle();
		awaitFrames(1);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void awaitFrames(int frames) throws InterruptedException {
		// Counts only swaps after this call, so frames drawn earlier cannot satisfy the wait.
		int swaps = count("eglSwapBuffers");
		await(() -> count("eglSwapBuffers") >= swaps + frames);
	}

	private void touch(int action, float x) throws Exception {
		// One touch at y 400, the vertical middle of the 800-high surface.
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 400, 0);
		event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		engine.dispatchPointer(event);
		idle();
	}

	private WallpaperService.Engine wallpaperEngine() {
		// mEngine is the WallpaperService.Engine held inside the binder wrapper; the tests reach
		// its private methods and fields through it.
		return ReflectionHelpers.getField(engine, "mEngine");
	}

	/** What the engine does when the system reports its window resized or its surface new. */
	private void updateSurface() {
		ReflectionHelpers.callInstanceMethod(wallpaperEngine(), "updateSurface",
				ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false));
		idle();
	}

	private void tap() throws Exception {
		// 640, 400 is the centre of the 1280x800 surface.
		engine.dispatchWallpaperCommand(WallpaperManager.COMMAND_TAP, 640, 400, 0, null);
		idle();
	}

	@Test
	public void startsAndDrawsWhileVisible() throws Exception {
		attach(false);
		awaitFrames(2);
		// On start: EGL made current, GL set up, every layer's texture loaded, landscape projection.
		assertEquals(1, count("eglMakeCurrent"));
		assertTrue(calls("glEnable").stream().anyMatch(c -> c[1].equals(GL10.GL_TEXTURE_2D)));
		// One upload per sprite frame: 52 + 50 + 30 + 100 + 5 = 237.
		assertEquals(52 + 50 + 30 + 100 + 5, count("glTexImage2D"));
		assertArrayEquals(new Object[] { "glViewport", 0, 0, 1280, 800 }, calls("glViewport").get(0));
		// Near -10 and far 10000 leave the layers' z values, such as -5, -20 and -60, inside the
		// view volume.
		assertArrayEquals(new Object[] { "glOrthof", 0f, 1280f, 0f, 800f, -10f, 10000f }, calls("glOrthof").get(0));

		// Each whole frame blends shine, aurora, background and then the sprites, 86 draws in
		// all, before its swap.
		List<Object[]> log;
		// A copy taken under the lock stays fixed while it is searched, even though the render
		// thread keeps appending.
		synchronized (LOG) {
			log = new ArrayList<>(LOG);
		}
		// Walks back to the last swap and then to the one before it, so frame holds exactly the
		// calls of the last whole frame.
		int swap = log.size() - 1;
		while (!log.get(swap)[0].equals("eglSwapBuffers"))
			swap--;
		int previous = swap - 1;
		while (!log.get(previous)[0].equals("eglSwapBuffers"))
			previous--;
		List<Object[]> frame = log.subList(previous + 1, swap);
		int[] destinations = { GL10.GL_ZERO, GL10.GL_SRC_ALPHA, GL10.GL_DST_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA };
		// Element 2 is glBlendFunc's destination factor; the frame must use these four, in this
		// order.
		assertArrayEquals(destinations, frame.stream().filter(c -> c[0].equals("glBlendFunc")).mapToInt(c -> (int) c[2]).toArray());
		assertEquals(86, frame.stream().filter(c -> c[0].equals("glDrawElements")).count());
		// About 15 frames a second: each frame takes at least 66 ms.
		int swaps = count("eglSwapBuffers");
		Thread.sleep(1000);
		int perSecond = count("eglSwapBuffers") - swaps;
		System.out.println("frames swapped by the draw loop in one second: " + perSecond);
		// At 66 ms or more per frame, one second holds at most 15 frames; 16 allows one more
		// caught at the edges of the window.
		assertTrue(perSecond > 0 && perSecond <= 16);

		// Hidden, the loop stops; shown again, it starts again.
		engine.setVisibility(false);
		idle();
		// The first pause lets a frame already under way finish, so only swaps after it must stay
		// still.
		Thread.sleep(200);
		int hidden = count("eglSwapBuffers");
		Thread.sleep(300);
		assertEquals(hidden, count("eglSwapBuffers"));
		engine.setVisibility(true);
		idle();
		awaitFrames(1);
	}

	@Test
	public void scrollingShiftsEachLayerByItsFactor() throws Exception {
		attach(false);
		IWindow window = ReflectionHelpers.getField(wallpaperEngine(), "mWindow");
		// The last of five pages, no vertical scroll.
		window.dispatchWallpaperOffsets(1f, 0.5f, 0.25f, 0f, 1f, false);
		idle();
		awaitFrames(1);
		// Clearing after one new frame drops frames drawn with the old offsets, so the next two
		// are checked at the new ones.
		LOG.clear();
		awaitFrames(2);
		// On x, the tree takes the whole 640 px shift (960 to 320), the background half of it (860
		// to 540), and the top layer stays at the centre 640, 400.
		assertTrue("tree, full offset", drew(960 - 640, 72 - 304 / 2, -5));
		assertTrue("background, half", drew(860 - 320, 704 - 304, -60));
		assertTrue("top, none", drew(640, 400, 0));

		// Without pages the offsets are ignored.
		window.dispatchWallpaperOffsets(0f, 0.5f, 0f, 0f, 1f, false);
		idle();
		awaitFrames(1);
		LOG.clear();
		awaitFrames(2);
		// Still the position from xOffset 1, so the zero offset with no step left the earlier
		// value in place.
		assertTrue(drew(960 - 640, 72 - 304 / 2, -5));
	}

	@Test
	public void tapFadesIntoTheNextTheme() throws Exception {
		attach(false);
		LOG.clear();
		tap();
		// Three frames leave time for the theme swap, its two uploads and the first fade frames.
		awaitFrames(3);
		assertEquals(1, count("glCopyTexImage2D"));
		List<Object[]> uploads = calls("glTexImage2D");
		assertEquals(2, uploads.size());
		// The new background is uploaded first and the new aurora second; their first pixels
		// identify which images were loaded.
		assertEquals("bg_02", 0x301040, firstPixel(uploads.get(0)));
		assertEquals("aurora_02", 0x40a0ff, firstPixel(uploads.get(1)));
		// The fade layer is the one drawn at translation 0, 0, 0, and each glColor4f right after
		// it holds that frame's alpha at index 4.
		List<Object[]> fade = after(new Object[] { "glTranslatef", 0f, 0f, 0f }, "glColor4f");
		assertEquals(0.96f, (float) fade.get(0)[4], 1e-6f);
		// Alpha falls by 0.96/23 a frame, so after 23 steps it reaches 0 on the 24th frame.
		assertEquals(0.96f - 0.96f / 23, (float) fade.get(1)[4], 1e-6f);
	}

	@Test
	public void holdOverHalfASecondKeepsTheTheme() throws Exception {
		attach(false);
		touch(MotionEvent.ACTION_DOWN, 600);
		// The renderer times the hold by the wall clock.
		Thread.sleep(600);
		touch(MotionEvent.ACTION_UP, 600);
		tap();
		awaitFrames(2);
		// No glCopyTexImage2D means no theme change happened.
		assertEquals(0, count("glCopyTexImage2D"));

		// A quick press clears the long press, and the next tap changes the theme.
		touch(MotionEvent.ACTION_DOWN, 600);
		touch(MotionEvent.ACTION_UP, 600);
		tap();
		awaitFrames(2);
		assertEquals(1, count("glCopyTexImage2D"));
	}

	@Test
	public void previewUsesFixedOffsets() throws Exception {
		attach(true);
		awaitFrames(1);
		// In preview the shift is fixed at 300 px: the tree sits at 660 and at 72 - 150 = -78.
		assertTrue("tree", drew(960 - 300, 72 - 300 / 2, -5));
		assertTrue("background", drew(860 - 150, 704 - 300, -60));
	}

	@Test
	public void rotationSwitchesToPortrait() throws Exception {
		attach(false);
		// Changing the qualifiers alone gives the engine no new surface; updateSurface makes it
		// take up the new portrait size.
		RuntimeEnvironment.setQualifiers("w800dp-h1280dp-port");
		updateSurface();
		// The second glOrthof comes from the new portrait surface.
		await(() -> count("glOrthof") == 2);
		assertArrayEquals(new Object[] { "glViewport", 0, 0, 800, 1280 }, calls("glViewport").get(1));
		assertArrayEquals(new Object[] { "glOrthof", 0f, 800f, 0f, 1280f, -10f, 10000f }, calls("glOrthof").get(1));
	}

	@Test
	public void destroyReleasesEglAndStopsDrawing() throws Exception {
		attach(false);
		WallpaperService.Engine wallpaper = wallpaperEngine();
		// The system takes the surface away, and its task has run before the engine is torn down.
		ReflectionHelpers.callInstanceMethod(wallpaper, "reportSurfaceDestroyed");
		await(() -> count("eglTerminate") == 1);
		engine.destroy();
		idle();
		// The second eglMakeCurrent, the first after setup, is the unbind: argument 2 is the draw
		// surface and argument 4 the context.
		Object[] unbind = calls("eglMakeCurrent").get(1);
		assertEquals(EGL10.EGL_NO_SURFACE, unbind[2]);
		assertEquals(EGL10.EGL_NO_CONTEXT, unbind[4]);
		assertEquals(1, count("eglDestroySurface"));
		assertEquals(1, count("eglDestroyContext"));
		int swaps = count("eglSwapBuffers");
		Thread.sleep(300);
		assertEquals(swaps, count("eglSwapBuffers"));
		// The engine's executor must end up terminated, so no task keeps running after destroy.
		ExecutorService executor = ReflectionHelpers.getField(wallpaper, "executor");
		await(executor::isTerminated);
	}

	@Test
	public void newSurfaceAfterAFailedSetupIsSetUpAgain() throws Exception {
		attach(false);
		WallpaperService.Engine wallpaper = wallpaperEngine();
		ReflectionHelpers.callInstanceMethod(wallpaper, "reportSurfaceDestroyed");
		// The next surface is no longer valid when the engine's thread sets EGL up on it: that fails.
		AtomicBoolean valid = ReflectionHelpers.getField(Shadow.extract(wallpaper.getSurfaceHolder().getSurface()), "valid");
		// Holding Wallpaper's syncThread lock while updateSurface runs and valid is cleared keeps
		// the engine's thread from reaching eglCreateWindowSurface in between, so it always meets
		// an invalid surface.
		synchronized (ReflectionHelpers.getStaticField(Wallpaper.class, "syncThread")) {
			updateSurface();
			valid.set(false);
		}
		// The second window-surface attempt is the one that fails on the invalid surface.
		await(() -> count("eglCreateWindowSurface") == 2);
		valid.set(true);
		// That surface is lost in turn, and the next one is set up again on the engine's thread.
		ReflectionHelpers.callInstanceMethod(wallpaper, "reportSurfaceDestroyed");
		// Waits until the engine has cleared its executor after this loss, before the next surface
		// arrives.
		await(() -> ReflectionHelpers.getField(wallpaper, "executor") == null);
		updateSurface();
		// A third eglInitialize, after the ones at attach and in the failed setup, shows that a
		// whole new setup began.
		await(() -> count("eglInitialize") == 3);
	}
}
