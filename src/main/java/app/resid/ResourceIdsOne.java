/*
 * Holds one public compile-time int constant, primaryLayoutId, in a final class.
 */
package app.resid;

public final class ResourceIdsOne {

    public static final int primaryLayoutId = 2131230954;

}
