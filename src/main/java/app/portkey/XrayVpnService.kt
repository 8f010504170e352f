package app.portkey

import android.content.Context
import android.net.VpnService

class XrayVpnService : VpnService() {

    companion object {
        private const val PREFS = "marauders"

        /** Канал, на котором сейчас стоит туннель; null — туннеля нет. */
        @Volatile
        var activeChannelId: String? = null

        val running: Boolean get() = activeChannelId != null

        fun fragment(context: Context): Boolean = prefs(context).getBoolean("fragment", false)

        fun dnsEverywhere(context: Context): Boolean = prefs(context).getBoolean("dns_everywhere", false)

        fun sniff(context: Context): Boolean = prefs(context).getBoolean("sniff", true)

        private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }
}
