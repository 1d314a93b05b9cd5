/*
 * Declares an empty final class with no fields or methods.
 */
package com.syvoria.unica;

public final class Marker {

}
