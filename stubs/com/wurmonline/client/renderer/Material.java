package com.wurmonline.client.renderer;

/**
 * Stand-in for the game client's shader materials: it compiles nothing, and keeps the material's
 * name and defines, so that what was drawn with which material can be read.
 */
public class Material {
    public final String name;
    public final String defines;

    private Material(String name, String defines) {
        this.name = name;
        this.defines = defines;
    }

    public static Material load(String name) {
        return load(name, "");
    }

    public static Material load(String name, String defines) {
        return new Material(name, defines);
    }

    public MaterialInstance instance() {
        return new MaterialInstance(this);
    }
}
