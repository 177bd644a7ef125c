package com.wurmonline.client.renderer.cell;

/**
 * Stand-in for the game client's bounding box: the smallest box that holds what was fitted into
 * it, empty until something is.
 */
public class Volume {
    private final float[] min = new float[3];
    private final float[] max = new float[3];

    public Volume() {
        setEmpty();
    }

    public void setEmpty() {
        for (int axis = 0; axis < 3; axis++) {
            this.min[axis] = Float.POSITIVE_INFINITY;
            this.max[axis] = Float.NEGATIVE_INFINITY;
        }
    }

    public void set(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        this.min[0] = minX;
        this.min[1] = minY;
        this.min[2] = minZ;
        this.max[0] = maxX;
        this.max[1] = maxY;
        this.max[2] = maxZ;
    }

    public void growToFit(Volume other) {
        for (int axis = 0; axis < 3; axis++) {
            this.min[axis] = Math.min(this.min[axis], other.min[axis]);
            this.max[axis] = Math.max(this.max[axis], other.max[axis]);
        }
    }
}
