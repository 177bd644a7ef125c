/*
 * Tests the mod on the stub world: each test fills the distant terrain with tile types and
 * heights, runs ticks, then reads the queued primitives' vertices back to find each tree's base
 * centre. The tests check which tiles draw trees, that trees follow the player and come back at
 * the same spots, that heights change only after refresh, and that a cell waits until its terrain
 * has arrived.
 */
package com.torlenor.mods.client.distantrendering;

import com.wurmonline.client.game.DistantTerrainDataBuffer;
import com.wurmonline.client.game.World;
import com.wurmonline.client.renderer.backend.Primitive;
import com.wurmonline.client.renderer.backend.Queue;
import com.wurmonline.mesh.Tiles;
import org.junit.Test;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DistantRenderingModTest {
    private World world;
    private DistantRenderingMod mod;

    /**
     * The stub world's player tile starts at (0, 0), so every test begins with the player in that
     * corner.
     */
    private void start(int worldSize) {
        this.world = new World(worldSize);
        fill(0, 0, worldSize, worldSize, Tiles.Tile.TILE_GRASS, 10);
    }

    private void fill(int x0, int y0, int x1, int y1, Tiles.Tile type, float height) {
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                this.world.getDistantTerrainBuffer().setTile(x, y, type, height);
            }
        }
    }

    /**
     * The mod is built on the first call, so the terrain filled before it is already there and the
     * constructor reads the player's tile at that moment.
     */
    private void tick(int ticks) {
        if (this.mod == null) {
            this.mod = new DistantRenderingMod(this.world);
        }
        for (int i = 0; i < ticks; i++) {
            this.mod.tick();
        }
    }

    /**
     * A forward pass, neither deferred nor reflection.
     */
    private List<Primitive> render() {
        Queue queue = new Queue(false, false);
        this.mod.render(queue);
        return queue.queued;
    }

    // Each tree's base centre as {x, height, y}, in the units where a tile is 4 on a side.
    private List<float[]> trees() {
        List<float[]> trees = new ArrayList<>();
        for (Primitive prim : render()) {
            FloatBuffer vertices = prim.vertex.lock();
            // num counts triangles, and a tree is 36 vertices or 12 triangles, so num / 12 gives
            // the number of trees.
            for (int tree = 0; tree < (prim.num / 12); tree++) {
                float[] centre = {0, Float.MAX_VALUE, 0};
                // offset counts vertices, and each vertex is 8 floats, so vertex * 8 is the index
                // of its x. Each face puts its six vertices at -d, d, d, -d, d, -d from the
                // centre, so the mean of the 36 x or y values is the centre, and the lowest height
                // is the base.
                for (int vertex = (prim.offset + (tree * 36)); vertex < (prim.offset + (tree * 36) + 36); vertex++) {
                    centre[0] += vertices.get(vertex * 8) / 36;
                    centre[1] = Math.min(centre[1], vertices.get((vertex * 8) + 1));
                    centre[2] += vertices.get((vertex * 8) + 2) / 36;
                }
                trees.add(centre);
            }
        }
        return trees;
    }

    private static boolean inside(float[] tree, int x0, int y0, int x1, int y1) {
        // A tile edge at n is at unit n * 4, and the upper bound is excluded, e.g. tiles 140 to
        // 155 cover units 560 up to but not 620.
        return (tree[0] >= (x0 * 4)) && (tree[0] < (x1 * 4)) && (tree[2] >= (y0 * 4)) && (tree[2] < (y1 * 4));
    }

    @Test
    public void drawsDistantTreesAndBushesOnHighGroundOnly() {
        start(300);
        fill(20, 20, 30, 30, Tiles.Tile.TILE_TREE, 10);
        fill(140, 140, 150, 150, Tiles.Tile.TILE_TREE, 10);
        fill(150, 140, 155, 150, Tiles.Tile.TILE_BUSH, 10);
        fill(200, 140, 210, 150, Tiles.Tile.TILE_TREE, 5);
        tick(40);

        List<Primitive> prims = render();
        // The tree and bush batches are the last two primitives. Trees start at vertex 0 and
        // bushes right after them, at num triangles * 3 vertices.
        Primitive tree = prims.get(prims.size() - 2);
        Primitive bush = prims.get(prims.size() - 1);
        assertEquals(TextureManager.treeTexture, tree.texture[0]);
        assertEquals(0, tree.offset);
        assertEquals(TextureManager.bushTexture, bush.texture[0]);
        assertEquals(tree.num * 3, bush.offset);

        // Only the forest beyond 128 tiles on high ground draws: not the one near the player at
        // (0, 0), nor the one at height 5.
        List<float[]> trees = trees();
        assertFalse(trees.isEmpty());
        DistantTerrainDataBuffer terrain = this.world.getDistantTerrainBuffer();
        for (float[] centre : trees) {
            assertTrue(inside(centre, 140, 140, 155, 150));
            // The base stands on the terrain, interpolated at the tree's centre.
            assertEquals(terrain.getInterpolatedHeight(centre[0], centre[2]), centre[1], 0.001f);
        }
    }

    @Test
    public void followsThePlayerAndRebuildsTheSameTrees() {
        start(700);
        fill(140, 140, 150, 150, Tiles.Tile.TILE_TREE, 10);
        // At (0, 0) the square reaches cell 32, tile 527, so this forest starts outside it.
        fill(600, 140, 616, 150, Tiles.Tile.TILE_TREE, 10);
        tick(40);
        List<float[]> first = trees();
        for (float[] centre : first) {
            assertTrue(inside(centre, 140, 140, 150, 150));
        }

        // Walking into the forest brings it into the near area and the far forest into range.
        this.world.setPlayerCurrentTile(145, 145);
        tick(40);
        List<float[]> trees = trees();
        assertFalse(trees.isEmpty());
        for (float[] centre : trees) {
            assertTrue(inside(centre, 600, 140, 616, 150));
        }

        this.world.setPlayerCurrentTile(0, 0);
        tick(40);
        List<float[]> again = trees();
        assertEquals(first.size(), again.size());
        for (int i = 0; i < first.size(); i++) {
            // The rebuilt cells must give exactly the same positions, in the same order.
            assertEquals(first.get(i)[0], again.get(i)[0], 0);
            assertEquals(first.get(i)[2], again.get(i)[2], 0);
        }
    }

    @Test
    public void treesFollowRaisedTerrainOnlyAfterRefresh() {
        start(300);
        fill(140, 140, 150, 150, Tiles.Tile.TILE_TREE, 10);
        tick(40);
        List<float[]> before = trees();

        // The raised ring around the forest lets every interpolated corner under the trees read
        // 20.
        fill(130, 130, 160, 160, Tiles.Tile.TILE_GRASS, 20);
        fill(140, 140, 150, 150, Tiles.Tile.TILE_TREE, 20);
        tick(40);
        // Without refresh, placed trees keep the height they were built with.
        assertEquals(10, trees().get(0)[1], 0.001f);

        this.mod.refresh();
        tick(40);
        List<float[]> after = trees();
        assertEquals(before.size(), after.size());
        for (int i = 0; i < before.size(); i++) {
            // Refresh moves the trees up to the new height but keeps their positions.
            assertEquals(before.get(i)[0], after.get(i)[0], 0);
            assertEquals(20, after.get(i)[1], 0.001f);
        }
    }

    @Test
    public void waitsForTheCellsTerrainData() {
        this.world = new World(300);
        // The cell from tile 128 to 143 has its trees, but not its first tile yet.
        fill(129, 129, 144, 144, Tiles.Tile.TILE_TREE, 10);
        tick(40);
        // Tile (128, 128) still reads as the stub's unreceived dirt at -1, and nothing at all may
        // be queued.
        assertTrue(render().isEmpty());

        fill(128, 128, 129, 129, Tiles.Tile.TILE_GRASS, 10);
        tick(40);
        assertFalse(trees().isEmpty());
    }
}
