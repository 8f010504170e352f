package app.portkey

import android.content.Context
import android.util.Log

// Помним, какие каналы не несут дейтаграммы.
object UdpMemory {

    // false — канал записан как не несущий UDP; null — памяти о нём нет.
    fun carriesUdp(context: Context, channelId: String): Boolean? =
        if (channelId in dead(context)) false else null

    // true в carries снимает канал из памяти, false — записывает его.
    // Возвращает true, если память изменилась.
    fun note(context: Context, channelId: String, carries: Boolean): Boolean {
        val before = dead(context)
        // Removing an absent id or adding a present one leaves an equal set, so nothing is
        // written.
        val after = if (carries) before - channelId else before + channelId
        if (after == before) return false
        // Always stores a new set, because the set returned by getStringSet must not be modified
        // in place.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putStringSet(KEY, after).apply()
        Log.i("Marauders", "канал $channelId: дейтаграммы ${if (carries) "ходят" else "не ходят"}")
        return true
    }

    private fun dead(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY, emptySet()) ?: emptySet()

    private const val PREFS = "marauders"
    private const val KEY = "udp_dead"
}
