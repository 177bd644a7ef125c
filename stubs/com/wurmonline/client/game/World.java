package com.wurmonline.client.game;

/**
 * Stand-in for the game client's world: a square of tiles, its distant terrain and the tile the
 * player stands on.
 */
public class World {
    private final int worldSize;
    private final DistantTerrainDataBuffer distantTerrainBuffer;
    private int playerTileX;
    private int playerTileY;

    public World(int worldSize) {
        this.worldSize = worldSize;
        this.distantTerrainBuffer = new DistantTerrainDataBuffer(worldSize);
    }

    public DistantTerrainDataBuffer getDistantTerrainBuffer() {
        return this.distantTerrainBuffer;
    }

    public int getWorldSize() {
        return this.worldSize;
    }

    public int getPlayerCurrentTileX() {
        return this.playerTileX;
    }

    public int getPlayerCurrentTileY() {
        return this.playerTileY;
    }

    public void setPlayerCurrentTile(int tileX, int tileY) {
        this.playerTileX = tileX;
        this.playerTileY = tileY;
    }
}
