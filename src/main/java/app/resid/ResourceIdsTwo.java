/*
 * Holds one public compile-time int constant, secondaryLayoutId, in a final class.
 */
package app.resid;

public final class ResourceIdsTwo {

    public static final int secondaryLayoutId = 2131427330;

}
