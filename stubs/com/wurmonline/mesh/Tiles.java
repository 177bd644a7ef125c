package com.wurmonline.mesh;

/**
 * Stand-in for the game client's tile types: the kinds of ground a tile can have, and which of
 * them hold vegetation.
 */
public class Tiles {
    public enum Tile {
        TILE_DIRT,
        TILE_GRASS,
        TILE_TREE,
        TILE_BUSH;

        public boolean isTree() {
            return (this == TILE_TREE);
        }

        public boolean isBush() {
            return (this == TILE_BUSH);
        }
    }
}
