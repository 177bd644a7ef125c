/*
 * Builds and draws billboard geometry for the trees and bushes of one 16x16-tile cell that lies
 * far from the player, reading tile types, heights and seeds from the World's distant terrain
 * buffer. tick() either discards everything (cell out of range or terrain not loaded) or counts
 * down a random delay and then runs updateTrees. updateTrees rebuilds the tile map, then the
 * bounding volume, then the vertex buffer size, then the vertex contents, each only when its
 * outdated flag asks for it. renderTrees queues at most two triangle primitives over one shared
 * vertex buffer: trees first, then bushes.
 */
package com.torlenor.mods.client.distantrendering;

import com.wurmonline.client.game.DistantTerrainDataBuffer;
import com.wurmonline.client.game.World;
import com.wurmonline.client.renderer.Material;
import com.wurmonline.client.renderer.MaterialInstance;
import com.wurmonline.client.renderer.backend.Primitive;
import com.wurmonline.client.renderer.backend.Queue;
import com.wurmonline.client.renderer.backend.RenderState;
import com.wurmonline.client.renderer.backend.VertexBuffer;
import com.wurmonline.client.renderer.cell.Volume;
import com.wurmonline.client.util.GLHelper;
import com.wurmonline.mesh.Tiles;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class DistantTreeCell {
    /**
     * Loaded only when deferred shading is on; otherwise both stay null and primitives keep the
     * material settings they were reserved with.
     */
    private static MaterialInstance materialTreeDeferred;
    private static MaterialInstance materialReflection;

    private int xCellPos;
    private int yCellPos;
    private World world;
    private Volume volume;
    private Random random;
    /**
     * Ticks left before the next update; reset to a value from 5 to 34, so cells with their own
     * Random spread their rebuilds over different ticks.
     */
    private int updateDelay;

    private boolean treeVertexOutdated;
    private boolean treeDataOutdated;
    private Volume treeVolume;
    private boolean treeVolumeOutdated;
    /**
     * Keyed by tile as (tileX << 32) | tileY; the LinkedHashMap keeps insertion order, which is
     * the initial order of treesSorted.
     */
    private Map<Long, DistantTreePosition> trees;
    private DistantTreePosition[] treesSorted;
    private boolean treesSortedOutdated;

    private VertexBuffer vbo;
    private boolean initialized;
    private int requiredVertex;
    /**
     * requiredVertex is what the current tree count needs; allocatedVertex is what the live vbo
     * was created with.
     */
    private int allocatedVertex;
    /**
     * Vertex counts actually written by prepareDistantTrees; renderDistantTrees draws nothing
     * while both are zero.
     */
    private int treeVertex;
    private int bushVertex;
    private RenderState billboardState;

    /**
     * Remembers whether the cell was in range last update, so coming back into range triggers a
     * full rebuild through setOutdated.
     */
    private boolean previousRender;

    private boolean refresh;

    static {
        if (GLHelper.useDeferredShading()) {
            materialTreeDeferred = Material.load("material.gbuffer.static").instance();
            materialReflection = Material.load("material.forward_dirlight", "#define PLANE_REFLECTION").instance();
        }
    }

    public DistantTreeCell(World world) {
        initialiseVariables(world);
    }

    private void initialiseVariables(World world) {
        this.refresh = false;
        this.previousRender = true;

        this.world = world;
        this.treeVolume = new Volume();
        this.trees = new LinkedHashMap<>();
        this.treesSorted = new DistantTreePosition[0];
        this.treesSortedOutdated = false;

        this.vbo = null;
        this.initialized = false;
        this.requiredVertex = 0;
        this.allocatedVertex = 0;
        this.treeVertex = 0;
        this.bushVertex = 0;

        this.billboardState = new RenderState();
        // Texels with alpha below 0.7 are discarded, and the kept ones write depth, so billboards
        // occlude correctly without sorting.
        this.billboardState.alphatest = Primitive.TestFunc.GREATEREQUAL;
        this.billboardState.alphaval = 0.7f;
        this.billboardState.depthwrite = true;
        this.billboardState.depthtest = Primitive.TestFunc.LESSEQUAL;

        if (GLHelper.useDeferredShading()) {
            this.billboardState.blendmode = Primitive.BlendMode.OPAQUE;
        } else {
            this.billboardState.blendmode = Primitive.BlendMode.ALPHABLEND;
        }

        this.random = new Random();
        this.volume = new Volume();

        // nextInt(30) returns 0..29, so the first update waits 5 to 34 ticks.
        this.updateDelay = (this.random.nextInt(30) + 5);
    }

    private void prepareTreeBuffers() {
        int treeCount = this.trees.size();

        if (treeCount == 0) {
            this.clearBuffers();
            return;
        }

        // 36 vertices are reserved per map entry; for example 10 entries need 360 vertices.
        this.requiredVertex = treeCount * 6 * 6;

        if (this.initialized) {
            // Reallocates when the buffer is too small or more than twice too large: with 720
            // allocated, 300 required gives 600 < 720 and recreates, while 400 required gives 800
            // and keeps it.
            if ((this.requiredVertex > this.allocatedVertex) || ((2 * this.requiredVertex) < this.allocatedVertex)) {
                this.clearBuffers();
            }
        }

        if (!this.initialized) {
            initialiseVertex();
        }
    }

    private void initialiseVertex() {
        this.vbo = VertexBuffer.create(VertexBuffer.Usage.VEGETATION, this.requiredVertex, true, false, true, true, false, 2, 0, false, true);
        this.allocatedVertex = this.requiredVertex;
        this.treeVertex = 0;
        this.bushVertex = 0;
        this.initialized = true;
        this.treeVertexOutdated = true;
    }

    private void rebuildTreeArray(boolean force) {
        // The cell covers tiles cellPos*16 up to cellPos*16+15 on each axis.
        int xCellStartTile = (this.xCellPos * 16);
        int yCellStartTile = (this.yCellPos * 16);

        DistantTerrainDataBuffer distantTerrainBuffer = this.world.getDistantTerrainBuffer();
        this.treeVolume.setEmpty();

        generateTrees(force, xCellStartTile, yCellStartTile, distantTerrainBuffer);

        // Convert hash map into array
        int treeCount = this.trees.size();
        this.treesSorted = new DistantTreePosition[treeCount];
        // toArray fills the exact-size array in map iteration order.
        this.trees.values().toArray(this.treesSorted);

        this.treeDataOutdated = false;
        this.treeVolumeOutdated = true;

        // Sizes or recreates the vbo now so prepareDistantTrees has room for the new tree count.
        prepareTreeBuffers();
    }

    private void generateTrees(boolean force, int xCellStartTile, int yCellStartTile,
            DistantTerrainDataBuffer distantTerrainBuffer) {
        RandomTreeDecorator randomTreeGenerator = new RandomTreeDecorator(xCellStartTile, yCellStartTile);
        for (int tileX = xCellStartTile; tileX < (xCellStartTile + 16); tileX++) {
            for (int tileY = yCellStartTile; tileY < (yCellStartTile + 16); tileY++) {
                long key = (((long) tileX) << 32) | tileY;
                DistantTreePosition tree = this.trees.get(key);

                Tiles.Tile tileType = distantTerrainBuffer.getTileType(tileX, tileY);

                // Vegetation tiles get a replacement type from the decorator when the terrain
                // there is above height 5; at height 5 or below the type becomes grass, and the
                // entry is still stored.
                if (tileType.isTree() || tileType.isBush()) {
                    Tiles.Tile randomTile = randomTreeGenerator.getRandomVegetationOrGrass();
                    // Heights are sampled at tile coordinates times 4, the same scaling
                    // isTerrainDataForCellLoaded uses.
                    if ((randomTile != null) && (distantTerrainBuffer.getInterpolatedHeight(tileX * 4, tileY * 4) > 5)) {
                        tileType = randomTile;
                    }
                    else if (distantTerrainBuffer.getInterpolatedHeight(tileX * 4, tileY * 4) <= 5) {
                        tileType = Tiles.Tile.TILE_GRASS;
                    }
                } else {
                    // A tile that is no longer vegetation drops its old entry and forces a vertex
                    // rewrite.
                    if (tree != null) {
                        this.trees.remove(key);
                        this.treeVertexOutdated = true;
                    }
                    continue;
                }

                if (tree == null) {
                    tree = new DistantTreePosition(world, tileType);
                    this.trees.put(key, tree);
                    this.treeVertexOutdated = true;
                }

                // Seeding from the tile's own seed gives the same random values for that tile on
                // every rebuild, so trees do not change shape between updates.
                this.random.setSeed(distantTerrainBuffer.getRandomSeed(tileX, tileY));
                // init reports whether the tree changed; only then must the vertices be rewritten
                // (force comes from refresh).
                if (tree.init(this.random, tileX, tileY, force)) {
                    this.treeVertexOutdated = true;
                }
            }
        }
    }

    private void rebuildTreeVolume() {
        this.treeVolume.setEmpty();

        for (DistantTreePosition tree : this.trees.values()) {
            this.treeVolume.growToFit(tree.getVolume());
        }

        // The cell volume is not emptied here, so it only ever grows to include the tree bounds.
        this.volume.growToFit(this.treeVolume);
        this.treeVolumeOutdated = false;
    }

    private void prepareDistantTrees() {
        // When no buffer is available nothing is written, yet the flag below is still cleared.
        FloatBuffer vbuffer = (this.vbo != null) ? this.vbo.lock() : null;

        if (vbuffer != null) {
            this.treeVertex = 0;
            // All trees are written before all bushes, giving the layout [tree vertices][bush
            // vertices] that createBushVertex addresses through its offset.
            for (DistantTreePosition tree : this.treesSorted) {
                if (tree.getTileType().isTree()) {
                    this.treeVertex += tree.prepareDistantTree(vbuffer);
                }
            }
            this.bushVertex = 0;
            for (DistantTreePosition tree : this.treesSorted) {
                if (tree.getTileType().isBush()) {
                    this.bushVertex += tree.prepareDistantTree(vbuffer);
                }
            }
        }

        if (this.vbo != null) {
            this.vbo.unlock();
        }

        this.treeVertexOutdated = false;
    }

    private void updateTrees() {
        // Out of range: drop all data and buffers; previousRender lets the next in-range update
        // know it must rebuild.
        if (!shouldRenderTrees()) {
            this.previousRender = false;
            this.cleanup();
            return;
        }
        else if (!this.previousRender) {
            this.previousRender = true;
            this.setOutdated();
        }

        boolean modified = false;

        if (this.treeDataOutdated) {
            rebuildTreeArray(false);
            modified = true;
        }

        if (this.treeVolumeOutdated) {
            rebuildTreeVolume();
            modified = true;
        }

        // Covers the case where only the volume was rebuilt, so the buffer size is checked after
        // any change.
        if (modified) {
            prepareTreeBuffers();
        }

        if (this.treeVertexOutdated) {
            prepareDistantTrees();
        }
    }

    private void renderDistantTrees(Queue queue) {
        // Nothing is drawn before the first successful prepareTreeBuffers or after clearBuffers.
        if (!this.initialized) {
            return;
        }

        if ((this.treeVertex == 0) && (this.bushVertex == 0)) {
            return;
        }

        if (this.treeVertex > 0) {
            createTreeVertex(queue);
        }

        if (this.bushVertex > 0) {
            createBushVertex(queue);
        }
    }

    private void createTreeVertex(Queue queue) {
        Primitive prim = queue.reservePrimitive();

        prim.type = Primitive.Type.TRIANGLES;
        prim.vertex = this.vbo;
        prim.index = null;
        prim.offset = 0;
        // num counts triangles: 360 tree vertices give 120 triangles.
        prim.num = this.treeVertex / 3;

        prim.texture[0] = TextureManager.treeTexture;
        prim.texture[1] = null;
        prim.texenv[0] = Primitive.TexEnv.MODULATE;
        prim.texturematrix = null;
        prim.setColor(null);

        // Deferred queues use the g-buffer material when it was loaded; reflection queues use the
        // plane-reflection material.
        if (queue.isDeferred() && (materialTreeDeferred != null)) {
            prim.materialInstance = materialTreeDeferred;
            prim.program = materialTreeDeferred.getProgram();
            prim.bindings = materialTreeDeferred.getProgramBindings();
        }
        else if (queue.isReflection()) {
            prim.materialInstance = materialReflection;
            prim.program = materialReflection.getProgram();
            prim.bindings = materialReflection.getProgramBindings();
        }

        prim.lightManager = null;

        prim.copyStateFrom(this.billboardState);

        queue.queue(prim, null);
    }

    private void createBushVertex(Queue queue) {
        Primitive prim = queue.reservePrimitive();

        prim.type = Primitive.Type.TRIANGLES;
        prim.vertex = this.vbo;
        prim.index = null;
        // Bush vertices start right after the tree vertices in the same vbo.
        prim.offset = this.treeVertex;
        prim.num = this.bushVertex / 3;

        prim.texture[0] = TextureManager.bushTexture;
        prim.texture[1] = null;
        prim.texenv[0] = Primitive.TexEnv.MODULATE;
        prim.texturematrix = null;
        prim.setColor(null);

        if (queue.isDeferred() && (materialTreeDeferred != null)) {
            prim.materialInstance = materialTreeDeferred;
            prim.program = materialTreeDeferred.getProgram();
            prim.bindings = materialTreeDeferred.getProgramBindings(prim.program);
        }
        else if (queue.isReflection()) {
            prim.materialInstance = materialReflection;
            prim.program = materialReflection.getProgram();
            prim.bindings = materialReflection.getProgramBindings();
        }

        prim.copyStateFrom(this.billboardState);

        queue.queue(prim, null);
    }

    /**
     * Only checks the range; renderDistantTrees itself skips cells with no initialized or empty
     * buffer.
     */
    public void renderTrees(Queue queue) {
        if (shouldRenderTrees()) {
            renderDistantTrees(queue);
        }
    }

    /**
     * Forces both the tile scan and the vertex rewrite on the next update.
     */
    public void setOutdated() {
        this.treeVertexOutdated = true;
        this.treeDataOutdated = true;
    }

    /**
     * Frees the vbo and forgets all trees; the cell rebuilds from scratch once setOutdated or a
     * range re-entry marks it stale.
     */
    public void cleanup() {
        this.trees.clear();
        this.treesSorted = new DistantTreePosition[0];
        this.clearBuffers();
    }

    private void clearBuffers() {
        this.initialized = false;
        this.allocatedVertex = 0;
        this.treeVertex = 0;
        this.bushVertex = 0;

        if (this.vbo != null) {
            this.vbo.delete();
            this.vbo = null;
        }
    }

    /**
     * The flag is consumed on the next update, which rebuilds with force=true so every tree is
     * re-initialised.
     */
    public void refresh() {
        if (shouldRenderTrees()) {
            this.refresh = true;
        }
    }

    public void tick() {
        // Checked every tick, so leaving range or losing terrain data frees the buffers
        // immediately rather than after the delay.
        if (!shouldRenderTrees() || !this.isTerrainDataForCellLoaded()) {
            this.cleanup();
            this.previousRender = false;
            return;
        }

        if (this.treesSortedOutdated) {
            this.treesSortedOutdated = false;
            Arrays.sort(this.treesSorted);
        }

        // With updateDelay 3 the cell waits three ticks, updates on the fourth, then draws a new
        // delay.
        if (this.updateDelay <= 0) {
            if (this.refresh) {
                rebuildTreeArray(true);
                this.refresh = false;
            }

            updateTrees();
            this.updateDelay = (this.random.nextInt(30) + 5);
        } else {
            this.updateDelay--;
        }
    }

    // Render only cells outside the near area around the player but within the maximum render distance
    private boolean shouldRenderTrees() {
        // xTileCell and yTileCell are the tile just past the cell's far edge; for cell 70 this is
        // 71*16 = 1136.
        int xTileCell = (this.xCellPos + 1) * 16;
        int yTileCell = (this.yCellPos + 1) * 16;

        // True when that edge lies outside the 128-tile square around the player but inside the
        // MAX_RENDER_DISTANCE square, each bound clamped to 0..world size; a player at x=1000
        // gives 1128 < 1136, so cell 70 is outside the near area.
        return (Math.min(this.world.getWorldSize(),
                this.world.getPlayerCurrentTileX() + 128)
                        < xTileCell ||
                    Math.max(0, this.world.getPlayerCurrentTileX() - 128)
                    >= xTileCell ||
                Math.min(this.world.getWorldSize(),
                        this.world.getPlayerCurrentTileY() + 128)
                        < yTileCell ||
                    Math.max(0, this.world.getPlayerCurrentTileY() - 128)
                    >= yTileCell) &&
            Math.min(this.world.getWorldSize(),
                    this.world.getPlayerCurrentTileX() + DistantRenderingMod.MAX_RENDER_DISTANCE)
                        > xTileCell &&
                Math.max(0, this.world.getPlayerCurrentTileX() - DistantRenderingMod.MAX_RENDER_DISTANCE)
                < xTileCell &&
            Math.min(this.world.getWorldSize(),
                    this.world.getPlayerCurrentTileY() + DistantRenderingMod.MAX_RENDER_DISTANCE)
                        > yTileCell &&
                Math.max(0, this.world.getPlayerCurrentTileY() - DistantRenderingMod.MAX_RENDER_DISTANCE)
                < yTileCell;
    }

    /**
     * Moving a cell discards its content and marks it stale so the next update scans the new
     * tiles.
     */
    public void setCellPosition(int newX, int newY) {
        this.xCellPos = newX;
        this.yCellPos = newY;
        this.cleanup();
        this.setOutdated();
    }

    /**
     * Only the cell's first tile is checked: a dirt type or a height of exactly -1 there counts as
     * not yet loaded.
     */
    private boolean isTerrainDataForCellLoaded() {
        DistantTerrainDataBuffer distantTerrainBuffer = this.world.getDistantTerrainBuffer();
        int xCellStart = (xCellPos * 16);
        int yCellStart = (yCellPos * 16);

        Tiles.Tile type = distantTerrainBuffer.getTileType(xCellStart, yCellStart);
        float height = distantTerrainBuffer.getInterpolatedHeight(xCellStart*4, yCellStart*4);

        return type != Tiles.Tile.TILE_DIRT && height != -1;
    }
}
