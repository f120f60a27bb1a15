package com.bradania.android.sdk.Workers.callblock;

public final class ConstantsA1 {
}
