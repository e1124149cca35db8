/*
 * Holds three static arrays of attribute resource ids; the abstract class has no other members.
 */
package app.auth.ui;

// Attribute resource ids
public abstract class ThemeAttrs {
    public static final int[] singleAttrs = new int[] {2130968619};

    /**
     * Eighteen ids in ascending numeric order.
     */
    public static final int[] mainAttrs = new int[] {
            2130968779,
            2130968798,
            2130968953,
            2130968954,
            2130968955,
            2130968956,
            2130968972,
            2130969041,
            2130969042,
            2130969043,
            2130969338,
            2130969467,
            2130969468,
            2130969469,
            2130969527,
            2130969532,
            2130969736,
            2130969749
    };

    /**
     * Six consecutive ids, 2130969475 through 2130969480.
     */
    public static final int[] extraAttrs = new int[] {
            2130969475,
            2130969476,
            2130969477,
            2130969478,
            2130969479,
            2130969480
    };
}
