package com.torlenor.mods.client.distantrendering;

import com.wurmonline.mesh.Tiles;

import java.util.Random;

public class RandomTreeDecorator {
    private Random random;

    public RandomTreeDecorator(int xCellStartTile, int yCellStartTile) {
        // Seeding from the cell's start tiles draws the same sequence on every rebuild of the
        // cell, so its trees do not change from one rebuild to the next.
        this.random = new Random((((long) xCellStartTile) << 32) | yCellStartTile);
    }

    /**
     * Returns null for 8 calls in 10, so the tile keeps its own type, grass for 1 in 10, a gap in
     * the forest, and a random tree or bush type for the last 1 in 10.
     */
    public Tiles.Tile getRandomVegetationOrGrass() {
        int roll = this.random.nextInt(10);
        if (roll < 8) {
            return null;
        }
        if (roll == 8) {
            return Tiles.Tile.TILE_GRASS;
        }

        Tiles.Tile[] tiles = Tiles.Tile.values();
        Tiles.Tile tile;
        do {
            tile = tiles[this.random.nextInt(tiles.length)];
        } while (!tile.isTree() && !tile.isBush());
        return tile;
    }
}
