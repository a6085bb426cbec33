/*
 * Stand-in for the display's committed state, listed in robolectric.properties. At SDK 35
 * Robolectric leaves Display.getCommittedState() at STATE_UNKNOWN, so a wallpaper engine is never
 * reported visible; this shadow answers the display's own state instead.
 */
package com.hu1.wallpaper.aurora2WXGATAB.stubs;

import android.view.Display;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDisplay;

@Implements(Display.class)
public class ShadowDisplayState extends ShadowDisplay {
    @RealObject private Display display;

    @Implementation
    protected int getCommittedState() {
        return display.getState();
    }
}
