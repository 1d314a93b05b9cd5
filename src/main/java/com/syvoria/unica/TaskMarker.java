/*
 * Declares an empty interface with no methods for types to implement.
 */
package com.syvoria.unica;

public interface TaskMarker {
}
