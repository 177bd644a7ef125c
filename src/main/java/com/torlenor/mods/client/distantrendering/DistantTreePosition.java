package com.torlenor.mods.client.distantrendering;

import com.wurmonline.client.game.World;
import com.wurmonline.client.renderer.cell.Volume;
import com.wurmonline.mesh.Tiles;

import java.nio.FloatBuffer;
import java.util.Random;

public class DistantTreePosition {
    private World world;
    private Tiles.Tile tileType;
    private Volume volume;
    private boolean placed;

    // Position and size in the units of the height look-ups, where a tile is 4 units on a side.
    private float x;
    private float y;
    private float height;
    private float size;

    public DistantTreePosition(World world, Tiles.Tile tileType) {
        this.world = world;
        this.tileType = tileType;
        this.volume = new Volume();
        this.placed = false;
    }

    public Tiles.Tile getTileType() {
        return this.tileType;
    }

    public Volume getVolume() {
        return this.volume;
    }

    /**
     * Places the tree at a random point of its tile, on the terrain. A placed tree stays where it
     * is unless force asks to pick up changed terrain heights.
     */
    public boolean init(Random random, int tileX, int tileY, boolean force) {
        if (this.placed && !force) {
            return false;
        }

        // Tile 10 spans the units 40 to 44.
        this.x = (tileX + random.nextFloat()) * 4;
        this.y = (tileY + random.nextFloat()) * 4;
        // Trees stand 8 to 12 units tall, bushes 2 to 3.
        if (this.tileType.isBush()) {
            this.size = 2 + random.nextFloat();
        } else {
            this.size = 8 + (4 * random.nextFloat());
        }
        this.height = this.world.getDistantTerrainBuffer().getInterpolatedHeight(this.x, this.y);

        // A billboard is half as wide as it is tall, e.g. 5 units for a tree 10 tall.
        float halfWidth = this.size / 4;
        this.volume.set(this.x - halfWidth, this.height, this.y - halfWidth,
                this.x + halfWidth, this.height + this.size, this.y + halfWidth);
        this.placed = true;
        return true;
    }

    /**
     * Writes three vertical quads crossing at the tree's centre, 60 degrees apart, so the tree
     * looks alike from every side. Each quad has a front and a back face of two triangles: 3 x 2 x
     * 6 = 36 vertices.
     */
    public int prepareDistantTree(FloatBuffer vbuffer) {
        float halfWidth = this.size / 4;
        for (int quad = 0; quad < 3; quad++) {
            double angle = (quad * Math.PI) / 3;
            float directionX = (float) Math.cos(angle);
            float directionY = (float) Math.sin(angle);
            // The back face runs the other way, so it faces the other side with the same winding.
            putFace(vbuffer, directionX * halfWidth, directionY * halfWidth, -directionY, directionX);
            putFace(vbuffer, -directionX * halfWidth, -directionY * halfWidth, directionY, -directionX);
        }
        return 36;
    }

    // The face runs from -(dx, dy) on its left to (dx, dy) on its right, seen from its normal's side.
    private void putFace(FloatBuffer vbuffer, float dx, float dy, float normalX, float normalY) {
        putVertex(vbuffer, -dx, -dy, 0, normalX, normalY, 0);
        putVertex(vbuffer, dx, dy, 0, normalX, normalY, 1);
        putVertex(vbuffer, dx, dy, this.size, normalX, normalY, 1);
        putVertex(vbuffer, -dx, -dy, 0, normalX, normalY, 0);
        putVertex(vbuffer, dx, dy, this.size, normalX, normalY, 1);
        putVertex(vbuffer, -dx, -dy, this.size, normalX, normalY, 0);
    }

    private void putVertex(FloatBuffer vbuffer, float dx, float dy, float up, float normalX, float normalY, float u) {
        vbuffer.put(this.x + dx).put(this.height + up).put(this.y + dy);
        vbuffer.put(normalX).put(0).put(normalY);
        // v is 1 at the base, where the texture's bottom row is.
        vbuffer.put(u).put((up == 0) ? 1 : 0);
    }
}
