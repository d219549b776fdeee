/*
 * Holds one integer layout id, assigned once in a static initializer.
 */
package motion;

public final class LayoutIds {
    public static final int LAYOUT_ID;

    static {
        LAYOUT_ID = 2130969365;
    }
}
