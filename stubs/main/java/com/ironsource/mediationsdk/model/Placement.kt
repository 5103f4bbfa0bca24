/*
 * A stand-in for the IronSource SDK's Placement, because that SDK is not served by any registry
 * this project can reach. It names the placement an ad event belongs to.
 */
package com.ironsource.mediationsdk.model

class Placement(val placementName: String) {
    override fun toString(): String = placementName
}
