package com.wurmonline.client.renderer.backend;

import java.nio.FloatBuffer;

/**
 * Stand-in for the game client's vertex buffer on the graphics card: it holds each vertex as 8
 * floats in memory (x, y, z, a normal's x, y, z, then u, v), whatever format the flags ask for.
 */
public class VertexBuffer {
    public enum Usage {
        VEGETATION
    }

    private FloatBuffer data;

    private VertexBuffer(int vertexCount) {
        this.data = FloatBuffer.allocate(vertexCount * 8);
    }

    public static VertexBuffer create(Usage usage, int vertexCount, boolean position, boolean color,
            boolean normal, boolean texture, boolean tangent, int texCoordSize, int boneCount,
            boolean indexed, boolean dynamic) {
        return new VertexBuffer(vertexCount);
    }

    public FloatBuffer lock() {
        this.data.clear();
        return this.data;
    }

    public void unlock() {
    }

    public void delete() {
        this.data = null;
    }
}
