/*
 * Declares an empty final class with no fields or methods.
 */
package com.bradania.android.sdk.Workers.callblock;

public final class WorkerStub {
}
