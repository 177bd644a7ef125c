package com.wurmonline.client.renderer;

/**
 * Stand-in for the game client's material instance. There is no shader, so the material stands in
 * for its program and the instance for the program's bindings.
 */
public class MaterialInstance {
    public final Material material;

    MaterialInstance(Material material) {
        this.material = material;
    }

    public Object getProgram() {
        return this.material;
    }

    public Object getProgramBindings() {
        return this;
    }

    public Object getProgramBindings(Object program) {
        return this;
    }
}
