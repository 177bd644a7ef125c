/*
 * Sizes the square world by the larger of the row count and the longest row, then reads commands
 * until standard input ends. Each render command prints every queued primitive and a triangle
 * total for one pass, then repeats this for a reflection pass when deferred shading is on.
 */
package com.wurmonline.client;

import com.torlenor.mods.client.distantrendering.DistantRenderingMod;
import com.wurmonline.client.game.World;
import com.wurmonline.client.renderer.backend.Primitive;
import com.wurmonline.client.renderer.backend.Queue;
import com.wurmonline.client.util.GLHelper;
import com.wurmonline.mesh.Tiles;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Stand-in for the game client: loads a terrain map, starts the mod and plays the client's part
 * from commands on standard input: player X Y, tick N, map FILE, refresh, render.
 *
 * A map has one line a row of tiles, one character a tile: T a tree, B a bush, any other character
 * grass. Upper case stands on ground at height 10, lower case at height 0.
 */
public class Example {
    public static void main(String[] args) throws IOException {
        List<String> rows = Files.readAllLines(Paths.get(args[0]));
        int worldSize = rows.size();
        for (String row : rows) {
            worldSize = Math.max(worldSize, row.length());
        }
        World world = new World(worldSize);
        load(world, rows);
        DistantRenderingMod mod = new DistantRenderingMod(world);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("player")) {
                world.setPlayerCurrentTile(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
            } else if (words[0].equals("tick")) {
                for (int tick = Integer.parseInt(words[1]); tick > 0; tick--) {
                    mod.tick();
                }
            } else if (words[0].equals("map")) {
                load(world, Files.readAllLines(Paths.get(words[1])));
            } else if (words[0].equals("refresh")) {
                mod.refresh();
            } else if (words[0].equals("render")) {
                render(mod, new Queue(GLHelper.useDeferredShading(), false));
                if (GLHelper.useDeferredShading()) {
                    render(mod, new Queue(false, true));
                }
            } else if (!words[0].isEmpty()) {
                System.out.println("unknown command: " + line);
            }
        }
    }

    // Tiles beyond the world's size are left out.
    private static void load(World world, List<String> rows) {
        for (int y = 0; (y < rows.size()) && (y < world.getWorldSize()); y++) {
            for (int x = 0; (x < rows.get(y).length()) && (x < world.getWorldSize()); x++) {
                char c = rows.get(y).charAt(x);
                Tiles.Tile type = Tiles.Tile.TILE_GRASS;
                if (Character.toUpperCase(c) == 'T') {
                    type = Tiles.Tile.TILE_TREE;
                } else if (Character.toUpperCase(c) == 'B') {
                    type = Tiles.Tile.TILE_BUSH;
                }
                world.getDistantTerrainBuffer().setTile(x, y, type, Character.isUpperCase(c) ? 10 : 0);
            }
        }
    }

    private static void render(DistantRenderingMod mod, Queue queue) {
        mod.render(queue);
        int triangles = 0;
        for (Primitive prim : queue.queued) {
            FloatBuffer vertices = prim.vertex.lock();
            int first = prim.offset * 8;
            System.out.printf("texture %s material %s blend %s offset %d triangles %d first (%.2f, %.2f, %.2f)%n",
                    prim.texture[0].name,
                    (prim.materialInstance == null) ? "none"
                            : (prim.materialInstance.material.name + " " + prim.materialInstance.material.defines).trim(),
                    prim.blendmode, prim.offset, prim.num,
                    vertices.get(first), vertices.get(first + 1), vertices.get(first + 2));
            prim.vertex.unlock();
            triangles += prim.num;
        }
        System.out.println((queue.isReflection() ? "reflection" : queue.isDeferred() ? "deferred" : "forward")
                + " pass: " + queue.queued.size() + " primitives, " + triangles + " triangles");
    }
}
