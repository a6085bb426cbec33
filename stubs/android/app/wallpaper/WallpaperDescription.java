/*
 * Stand-in for android.app.wallpaper.WallpaperDescription, a class that SDK 35 lacks and that
 * Robolectric 4.18.1's ShadowWallpaperManager names. Empty: attaching an engine only needs it to
 * load.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
