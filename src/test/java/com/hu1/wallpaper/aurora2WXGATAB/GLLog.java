package com.hu1.wallpaper.aurora2WXGATAB;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.microedition.khronos.egl.EGLContext;

/**
 * Reads what reached the EGL/GL stand-in in stubs/: one log of calls, each { name, arguments... }.
 */
public final class GLLog {
	@SuppressWarnings("unchecked")
	public static final List<Object[]> LOG = ((Supplier<List<Object[]>>) EGLContext.getEGL()).get();

	public static List<Object[]> calls(String name) {
		List<Object[]> found = new ArrayList<>();
		synchronized (LOG) {
			for (Object[] call : LOG)
				if (call[0].equals(name))
					found.add(call);
		}
		return found;
	}

	public static int count(String name) {
		return calls(name).size();
	}

	/** Whether some glTranslatef moved a layer to x, y, z. */
	public static boolean drew(float x, float y, float z) {
		return calls("glTranslatef").stream().anyMatch(c -> Arrays.equals(c, new Object[] { "glTranslatef", x, y, z }));
	}

	/** The argument lists of every call named name that follows a call equal to marker. */
	public static List<Object[]> after(Object[] marker, String name) {
		List<Object[]> found = new ArrayList<>();
		boolean marked = false;
		synchronized (LOG) {
			for (Object[] call : LOG) {
				if (marked && call[0].equals(name))
					found.add(call);
				// marked is set only by the entry just before, so a call counts only when it comes
				// directly after the marker.
				marked = Arrays.equals(call, marker);
			}
		}
		return found;
	}

	/** The RGB of the first pixel that a glTexImage2D call uploaded. */
	public static int firstPixel(Object[] texImage2D) {
		// Element 0 is the name, so index 9 is glTexImage2D's ninth argument, the pixel buffer;
		// its first three bytes are R, G and B.
		ByteBuffer pixels = (ByteBuffer) texImage2D[9];
		return (pixels.get(0) & 0xff) << 16 | (pixels.get(1) & 0xff) << 8 | (pixels.get(2) & 0xff);
	}

	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Counts real sleeps: Robolectric's clock stands still while a test waits.
		for (int waited = 0; !condition.getAsBoolean(); waited += 20) {
			if (waited > 10_000)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}
}
