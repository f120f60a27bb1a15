// Stand-in for the Facebook SDK's AccessTokenSource: where a token came from.
package com.facebook;

/**
 * Only one of the SDK's token sources exists here.
 */
public enum AccessTokenSource {
    WEB_VIEW
}
