/*
 * Declares an empty final class that holds no state or behaviour.
 */
package com.bradania.android.sdk.Workers.callblock;

public final class EmptySignalHolder {
}
