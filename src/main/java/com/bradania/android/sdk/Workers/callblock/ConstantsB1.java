package com.bradania.android.sdk.Workers.callblock;

public final class ConstantsB1 {
}
