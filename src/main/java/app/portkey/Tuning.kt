/*
 * Bundles three route switches into one immutable value, all read together from XrayVpnService in
 * a single call to of.
 */
package app.portkey

import android.content.Context

// Все настройки маршрута, снятые разом из XrayVpnService.
data class Tuning(
    val fragment: Boolean = false,
    val dnsEverywhere: Boolean = false,
    val sniff: Boolean = true,
) {
    companion object {
        /**
         * Each setting is read once when of runs, so later changes need a fresh call.
         */
        fun of(context: Context) = Tuning(
            fragment = XrayVpnService.fragment(context),
            dnsEverywhere = XrayVpnService.dnsEverywhere(context),
            sniff = XrayVpnService.sniff(context),
        )
    }
}
