/*
 * Defines two int constants, 1 and 2, and a private array holding them in that order.
 */
package registry;

public final class IntCodes
{
    public static final int    FIRST = 1;
    public static final int SECOND = 2;

    private static final int   PAIR[] = new int[] {
            IntCodes.FIRST, IntCodes.SECOND
    };
}
