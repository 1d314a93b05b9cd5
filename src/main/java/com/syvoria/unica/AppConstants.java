/*
 * Declares a final class with no members in the com.syvoria.unica package.
 */
package com.syvoria.unica;

public final class AppConstants {
}
