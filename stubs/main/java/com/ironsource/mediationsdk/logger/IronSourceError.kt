/*
 * A stand-in for the IronSource SDK's IronSourceError, because that SDK is not served by any
 * registry this project can reach. It carries an error code and a message.
 */
package com.ironsource.mediationsdk.logger

class IronSourceError(val errorCode: Int, val errorMessage: String?) {
    override fun toString(): String = "errorCode:$errorCode, errorMessage:$errorMessage"

    companion object {
        const val ERROR_CODE_NO_ADS_TO_SHOW = 509
    }
}
