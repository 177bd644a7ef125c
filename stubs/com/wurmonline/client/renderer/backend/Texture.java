package com.wurmonline.client.renderer.backend;

import javax.imageio.ImageIO;
import java.io.IOException;
import java.net.URL;

/**
 * Stand-in for the game client's texture: it decodes the image as the client would before handing
 * it to the graphics card, and keeps its file name.
 */
public class Texture {
    public final String name;

    public Texture(URL resource) throws IOException {
        if (ImageIO.read(resource) == null) {
            throw new IOException("Not an image: " + resource);
        }
        this.name = resource.getPath().substring(resource.getPath().lastIndexOf('/') + 1);
    }
}
