package com.wurmonline.client.renderer.backend;

/**
 * Stand-in for the game client's render state: how a primitive is tested against alpha and depth
 * and blended.
 */
public class RenderState {
    public Primitive.TestFunc alphatest;
    public float alphaval;
    public boolean depthwrite;
    public Primitive.TestFunc depthtest;
    public Primitive.BlendMode blendmode;
}
