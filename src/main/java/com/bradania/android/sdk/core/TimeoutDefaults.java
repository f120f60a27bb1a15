/*
 * Declares an empty final class with no fields or methods.
 */
package com.bradania.android.sdk.core;

public final class TimeoutDefaults {
}
