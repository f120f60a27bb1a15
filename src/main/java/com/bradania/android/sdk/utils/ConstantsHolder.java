/*
 * Declares a final class with no fields, constructors or methods.
 */
package com.bradania.android.sdk.utils;

public final class ConstantsHolder {
}
