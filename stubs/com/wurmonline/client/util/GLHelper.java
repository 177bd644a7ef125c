package com.wurmonline.client.util;

/**
 * Stand-in for the game client's graphics settings: deferred shading is on only when the system
 * property deferredShading is true, so that both render paths can be tried.
 */
public class GLHelper {
    public static boolean useDeferredShading() {
        return Boolean.getBoolean("deferredShading");
    }
}
