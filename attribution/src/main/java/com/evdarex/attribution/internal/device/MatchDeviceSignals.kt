/*
 * Holds one snapshot of device, network, SIM, memory, disk and screen signals and turns it into
 * HTTP header name/value pairs. Every field defaults to null, or to an empty list, so callers set
 * only what they could read. toHeaders passes each field to putSignal under a fixed X-Device-
 * header name. buildMap keeps insertion order, so headers come out in the order of the calls
 * below.
 */
package com.evdarex.attribution.internal.device

/**
 * Being a data class, two snapshots with equal fields compare equal, and copy can change one
 * signal while keeping the rest.
 */
public data class MatchDeviceSignals(
    public val supportsIpv4: Boolean? = null,
    public val supportsIpv6: Boolean? = null,
    public val canRouteIpv4: Boolean? = null,
    public val canRouteIpv6: Boolean? = null,
    public val networkTransport: String? = null,
    public val networkMetered: Boolean? = null,
    public val dataSaverStatus: String? = null,
    public val vpnTransportPresent: Boolean? = null,
    public val networkOperatorName: String? = null,
    public val networkOperatorMccMnc: String? = null,
    public val networkCountryIso: String? = null,
    public val simOperatorName: String? = null,
    public val simOperatorMccMnc: String? = null,
    public val simCountryIso: String? = null,
    public val simCarrierId: Int? = null,
    public val simCarrierIdName: String? = null,
    public val dataNetworkType: String? = null,
    public val networkRoaming: Boolean? = null,
    public val totalMemoryBytes: Long? = null,
    public val availableMemoryBytes: Long? = null,
    public val totalDiskBytes: Long? = null,
    public val availableDiskBytes: Long? = null,
    public val cpuCoreCount: Int? = null,
    public val uptimeMillis: Long? = null,
    public val preferredLanguages: List<String> = emptyList(),
    public val osVersion: String? = null,
    public val locale: String? = null,
    public val timezone: String? = null,
    public val osKernelVersion: String? = null,
    public val hardwareModel: String? = null,
    public val webViewVersion: String? = null,
    public val deviceFamily: String? = null,
    public val screenWidthDp: String? = null,
    public val screenHeightDp: String? = null,
    public val screenScale: String? = null,
    public val screenWidthPx: Int? = null,
    public val screenHeightPx: Int? = null,
) {
    // Each header name is used once, so no entry overwrites another. Boolean, Int, Long and String
    // values all go straight to putSignal, which turns them into header text, so nothing is
    // formatted here.
    public fun toHeaders(): Map<String, String> = buildMap {
        putSignal("X-Device-Supports-IPv4", supportsIpv4)
        putSignal("X-Device-Supports-IPv6", supportsIpv6)
        putSignal("X-Device-Network-Can-Route-IPv4", canRouteIpv4)
        putSignal("X-Device-Network-Can-Route-IPv6", canRouteIpv6)
        putSignal("X-Device-Network-Transport", networkTransport)
        putSignal("X-Device-Network-Metered", networkMetered)
        putSignal("X-Device-Network-Data-Saver-Status", dataSaverStatus)
        putSignal("X-Device-Network-VPN-Transport-Present", vpnTransportPresent)
        putSignal("X-Device-Network-Operator", networkOperatorName)
        putSignal("X-Device-Network-Operator-MCCMNC", networkOperatorMccMnc)
        putSignal("X-Device-Network-Country", networkCountryIso)
        putSignal("X-Device-SIM-Operator", simOperatorName)
        putSignal("X-Device-SIM-Operator-MCCMNC", simOperatorMccMnc)
        putSignal("X-Device-SIM-Country", simCountryIso)
        putSignal("X-Device-SIM-Carrier-ID", simCarrierId)
        putSignal("X-Device-SIM-Carrier-ID-Name", simCarrierIdName)
        putSignal("X-Device-Data-Network-Type", dataNetworkType)
        putSignal("X-Device-Network-Roaming", networkRoaming)
        // The byte counts are Long because real sizes pass the Int limit: 8 GiB is 8589934592
        // bytes, while Int stops at 2147483647.
        putSignal("X-Device-Total-Memory-Bytes", totalMemoryBytes)
        putSignal("X-Device-Available-Memory-Bytes", availableMemoryBytes)
        putSignal("X-Device-Total-Disk-Bytes", totalDiskBytes)
        putSignal("X-Device-Available-Disk-Bytes", availableDiskBytes)
        putSignal("X-Device-CPU-Core-Count", cpuCoreCount)
        putSignal("X-Device-Uptime-Millis", uptimeMillis)
        // The languages are joined with commas, so ["en-US", "fr"] becomes "en-US,fr". An empty
        // list would join to "", and takeIf turns that into null. That way a missing list reaches
        // putSignal the same way as any other unset field.
        putSignal("X-Device-Preferred-Languages", preferredLanguages.joinToString(",").takeIf { it.isNotEmpty() })
        putSignal("X-Device-OS-Version", osVersion)
        putSignal("X-Device-Locale", locale)
        putSignal("X-Device-Timezone", timezone)
        putSignal("X-Device-OS-Kernel-Version", osKernelVersion)
        putSignal("X-Device-Hardware-Model", hardwareModel)
        putSignal("X-Device-WebView-Version", webViewVersion)
        putSignal("X-Device-Family", deviceFamily)
        // The dp sizes and the scale are kept as Strings and sent unchanged. The pixel sizes below
        // are Ints.
        putSignal("X-Device-Screen-Width-Dp", screenWidthDp)
        putSignal("X-Device-Screen-Height-Dp", screenHeightDp)
        putSignal("X-Device-Screen-Scale", screenScale)
        putSignal("X-Device-Screen-Width-Px", screenWidthPx)
        putSignal("X-Device-Screen-Height-Px", screenHeightPx)
    }
}

/** A null value leaves the header out; any other value goes in as its text. */
private fun MutableMap<String, String>.putSignal(name: String, value: Any?) {
    if (value != null) put(name, value.toString())
}
