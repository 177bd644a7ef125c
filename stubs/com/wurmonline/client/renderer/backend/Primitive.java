package com.wurmonline.client.renderer.backend;

import com.wurmonline.client.renderer.MaterialInstance;

/**
 * Stand-in for the game client's primitive: one draw call, a run of vertices with its textures,
 * material and render state, as queued for the graphics card.
 */
public class Primitive extends RenderState {
    public enum Type {
        TRIANGLES
    }

    public enum TexEnv {
        MODULATE
    }

    public enum TestFunc {
        GREATEREQUAL,
        LESSEQUAL
    }

    public enum BlendMode {
        OPAQUE,
        ALPHABLEND
    }

    public Type type;
    public VertexBuffer vertex;
    public Object index;
    public int offset;
    public int num;
    public final Texture[] texture = new Texture[2];
    public final TexEnv[] texenv = new TexEnv[2];
    public Object texturematrix;
    public MaterialInstance materialInstance;
    public Object program;
    public Object bindings;
    public Object lightManager;

    // Nothing is drawn here, so the colour is not kept.
    public void setColor(float[] color) {
    }

    public void copyStateFrom(RenderState state) {
        this.alphatest = state.alphatest;
        this.alphaval = state.alphaval;
        this.depthwrite = state.depthwrite;
        this.depthtest = state.depthtest;
        this.blendmode = state.blendmode;
    }
}
