/*
 * Holds one int constant set in a static initializer, so the compiler does not inline it into
 * other classes.
 */
package scanner;

public final class RawResources {
    public static final int beep;

    static {
        beep = 2131755009;
    }
}
