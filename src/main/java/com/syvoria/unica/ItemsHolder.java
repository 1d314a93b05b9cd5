/*
 * Wraps a raw ArrayList so it can be passed as a TaskMarker.
 */
package com.syvoria.unica;

public final class ItemsHolder implements TaskMarker {

    public final java.util.ArrayList items;

    public ItemsHolder(java.util.ArrayList items) {
        super();
        this.items = items;
    }
}
