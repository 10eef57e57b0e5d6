package com.evdarex.attribution.internal.device

/**
 * Supplies the device-signal headers sent with the attribution match request.
 */
internal interface MatchDeviceSignalsProvider {
    fun getHeaders(): Map<String, String>
}
