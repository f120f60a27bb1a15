/*
 * Plain holder pairing a display name with seconds and a resourceId.
 */
package com.norvirex.streaming.model

class OverlayItem(var name: String, var seconds: Int, var resourceId: Int) {
}
