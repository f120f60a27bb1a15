/*
 * Declares a final class with no fields, methods or constructors of its own.
 */
package com.bradania.android.sdk.telephony.state;

public final class EmptyHolderE {}
