/*
 * Exposes a Provider through get(). It starts as a DefaultProvider held in a volatile field, so
 * every thread reads the latest value.
 */
package registry;

public final class Registry {
    private static final Provider DEFAULT = new DefaultProvider();

    private static volatile Provider current = DEFAULT;

    public static Provider get() {
        return current;
    }

}
