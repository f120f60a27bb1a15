/*
 * Holds three public compile-time int constants, each named as a style id.
 */
package app.resid;

public final class ResourceIdsThree {

    public static final int firstStyleId = 2131558455;

    public static final int secondStyleId = 2131558456;

    public static final int thirdStyleId = 2131558463;

}
