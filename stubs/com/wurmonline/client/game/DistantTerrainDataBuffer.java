package com.wurmonline.client.game;

import com.wurmonline.mesh.Tiles;

import java.util.Arrays;

/**
 * Stand-in for the game client's low-detail terrain far from the player: a type and a height for
 * each tile, filled in as the client receives them. A tile not received yet reads as dirt at
 * height -1.
 */
public class DistantTerrainDataBuffer {
    private final int worldSize;
    private final Tiles.Tile[] types;
    private final float[] heights;

    public DistantTerrainDataBuffer(int worldSize) {
        this.worldSize = worldSize;
        this.types = new Tiles.Tile[worldSize * worldSize];
        this.heights = new float[worldSize * worldSize];
        Arrays.fill(this.types, Tiles.Tile.TILE_DIRT);
        Arrays.fill(this.heights, -1);
    }

    public void setTile(int tileX, int tileY, Tiles.Tile type, float height) {
        this.types[tileY * this.worldSize + tileX] = type;
        this.heights[tileY * this.worldSize + tileX] = height;
    }

    private boolean isInWorld(int tileX, int tileY) {
        return (tileX >= 0) && (tileY >= 0) && (tileX < this.worldSize) && (tileY < this.worldSize);
    }

    public Tiles.Tile getTileType(int tileX, int tileY) {
        return isInWorld(tileX, tileY) ? this.types[tileY * this.worldSize + tileX] : Tiles.Tile.TILE_DIRT;
    }

    private float getTileHeight(int tileX, int tileY) {
        return isInWorld(tileX, tileY) ? this.heights[tileY * this.worldSize + tileX] : -1;
    }

    /**
     * Four units make a tile, and a tile's height stands at its corner with the lowest x and y, so
     * between corners the height is interpolated. Example: x = 42, y = 40 lies half way from the
     * corner of tile (10, 10) to that of tile (11, 10).
     */
    public float getInterpolatedHeight(float x, float y) {
        int tileX = (int) Math.floor(x / 4);
        int tileY = (int) Math.floor(y / 4);
        float fractionX = (x / 4) - tileX;
        float fractionY = (y / 4) - tileY;
        float near = (getTileHeight(tileX, tileY) * (1 - fractionX)) + (getTileHeight(tileX + 1, tileY) * fractionX);
        float far = (getTileHeight(tileX, tileY + 1) * (1 - fractionX)) + (getTileHeight(tileX + 1, tileY + 1) * fractionX);
        return (near * (1 - fractionY)) + (far * fractionY);
    }

    // Mixes both coordinates with large odd constants, so neighbouring tiles get unrelated seeds.
    public long getRandomSeed(int tileX, int tileY) {
        return (tileX * 0x9E3779B97F4A7C15L) ^ (tileY * 0xC2B2AE3D27D4EB4FL);
    }
}
