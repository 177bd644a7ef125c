package com.torlenor.mods.client.distantrendering;

import com.wurmonline.client.game.World;
import com.wurmonline.client.renderer.backend.Queue;

public class DistantRenderingMod {
    // In tiles from the player.
    public static final int MAX_RENDER_DISTANCE = 512;

    // Cells of 16 tiles on each side of the player's cell, e.g. 512 / 16 = 32.
    private static final int CELL_RANGE = MAX_RENDER_DISTANCE / 16;
    // The square's side in cells, e.g. 32 + 1 + 32 = 65.
    private static final int CELL_SIDE = (2 * CELL_RANGE) + 1;

    private World world;
    private DistantTreeCell[][] cells;
    private int xPlayerCell;
    private int yPlayerCell;

    public DistantRenderingMod(World world) {
        this.world = world;
        this.cells = new DistantTreeCell[CELL_SIDE][CELL_SIDE];
        this.xPlayerCell = (world.getPlayerCurrentTileX() / 16);
        this.yPlayerCell = (world.getPlayerCurrentTileY() / 16);

        for (int x = (this.xPlayerCell - CELL_RANGE); x <= (this.xPlayerCell + CELL_RANGE); x++) {
            for (int y = (this.yPlayerCell - CELL_RANGE); y <= (this.yPlayerCell + CELL_RANGE); y++) {
                DistantTreeCell cell = new DistantTreeCell(world);
                cell.setCellPosition(x, y);
                this.cells[slot(x)][slot(y)] = cell;
            }
        }
    }

    // A cell position always has the same slot, e.g. cells -1, 64 and 129 share slot 64.
    private static int slot(int cellPos) {
        return Math.floorMod(cellPos, CELL_SIDE);
    }

    public void tick() {
        int xCell = (this.world.getPlayerCurrentTileX() / 16);
        int yCell = (this.world.getPlayerCurrentTileY() / 16);

        if ((xCell != this.xPlayerCell) || (yCell != this.yPlayerCell)) {
            for (int x = (xCell - CELL_RANGE); x <= (xCell + CELL_RANGE); x++) {
                for (int y = (yCell - CELL_RANGE); y <= (yCell + CELL_RANGE); y++) {
                    // A cell still in the square keeps its slot and its trees. Any other slot holds
                    // a cell that left the square, which moves onto the cell that entered it.
                    if ((Math.abs(x - this.xPlayerCell) > CELL_RANGE) || (Math.abs(y - this.yPlayerCell) > CELL_RANGE)) {
                        this.cells[slot(x)][slot(y)].setCellPosition(x, y);
                    }
                }
            }
            this.xPlayerCell = xCell;
            this.yPlayerCell = yCell;
        }

        for (DistantTreeCell[] column : this.cells) {
            for (DistantTreeCell cell : column) {
                cell.tick();
            }
        }
    }

    public void render(Queue queue) {
        for (DistantTreeCell[] column : this.cells) {
            for (DistantTreeCell cell : column) {
                cell.renderTrees(queue);
            }
        }
    }

    // The client calls this when its terrain data has changed.
    public void refresh() {
        for (DistantTreeCell[] column : this.cells) {
            for (DistantTreeCell cell : column) {
                cell.refresh();
            }
        }
    }
}
