/*
 * Holds one int constant that is assigned in a static initializer.
 */
package resources;

public final class ScannerStyleResources {
    public static final int dh_scannerstyle_view;

    static {
        dh_scannerstyle_view = 2131296544;
    }
}
