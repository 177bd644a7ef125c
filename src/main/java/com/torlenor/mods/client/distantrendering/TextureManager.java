/*
 * Holds the tree and bush billboard textures as shared constants, read from images beside this
 * class; an IOException while reading one is rethrown as ExceptionInInitializerError, so the class
 * then fails to load.
 */
package com.torlenor.mods.client.distantrendering;

import com.wurmonline.client.renderer.backend.Texture;

import java.io.IOException;

public class TextureManager {
    public static final Texture treeTexture;
    public static final Texture bushTexture;

    // Loaded once, when the first cell draws.
    static {
        try {
            treeTexture = new Texture(TextureManager.class.getResource("tree.png"));
            bushTexture = new Texture(TextureManager.class.getResource("bush.png"));
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
