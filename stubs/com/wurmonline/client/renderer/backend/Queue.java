package com.wurmonline.client.renderer.backend;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game client's render queue of one pass: it keeps what was queued, for the
 * client's part to read, instead of drawing it.
 */
public class Queue {
    public final List<Primitive> queued = new ArrayList<>();
    private final boolean deferred;
    private final boolean reflection;

    public Queue(boolean deferred, boolean reflection) {
        this.deferred = deferred;
        this.reflection = reflection;
    }

    public Primitive reservePrimitive() {
        return new Primitive();
    }

    public void queue(Primitive primitive, Object sortKey) {
        this.queued.add(primitive);
    }

    public boolean isDeferred() {
        return this.deferred;
    }

    public boolean isReflection() {
        return this.reflection;
    }
}
