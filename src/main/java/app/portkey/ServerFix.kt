/*
 * Stores the server panel's address in shared preferences and talks to that panel over HTTP: it
 * fetches a status JSON, asks for a restart and posts a report of channel probes. Every network
 * call resolves its address through base, which uses url with the order manual value, then
 * subscription value, then the bundled asset, and fails when all three are empty. status parses
 * the GET body into Status and Protocol, using defaults for missing keys. Network calls block the
 * calling thread and always disconnect in finally.
 */
package app.portkey

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Связь с панелью сервера Мародеров.
 * Ссылка настраивается, по умолчанию берётся из встроенного файла fix-url.txt.
 */
object ServerFix {

    /**
     * Both address keys live in this one private preferences file, so url, isManual and both
     * setters all read and write the same store.
     */
    private const val PREFS = "marauders"
    private const val KEY_URL = "fix_url"

    /**
     * Ссылка, полученная из подписки. Хранится отдельно от KEY_URL:
     * тот ключ помечает ссылку как заданную вручную.
     */
    private const val KEY_FROM_SUB = "fix_url_from_subscription"

    /** Ссылка на панель: вручную → из подписки → встроенный резерв. */
    fun url(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A manual value that is blank after trimming counts as absent and falls through, so url
        // never returns a blank manual address.
        prefs.getString(KEY_URL, null)?.trim()
            ?.takeIf { it.isNotEmpty() }?.let { return it }
        prefs.getString(KEY_FROM_SUB, null)?.trim()
            ?.takeIf { it.isNotEmpty() }?.let { return it }
        // If the asset is missing or unreadable the result is an empty string, which base then
        // rejects.
        return runCatching {
            context.assets.open("fix-url.txt").bufferedReader().use { it.readText() }.trim()
        }.getOrDefault("")
    }

    /** Ссылка задана вручную. */
    fun isManual(context: Context): Boolean = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString(KEY_URL, null)
        ?.let { it.isNotBlank() } ?: false

    /**
     * Saving a blank value clears the override in effect, because it is stored trimmed and both
     * url and isManual ignore blank values.
     */
    fun setUrl(context: Context, value: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_URL, value.trim()).apply()
    }

    /**
     * Writes a separate key, so a subscription update never overwrites a manual address, and the
     * manual one still wins in url.
     */
    fun setUrlFromSubscription(context: Context, value: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_FROM_SUB, value.trim()).apply()
    }

    /**
     * Throws IllegalStateException when no address resolves. Trailing slashes are stripped so that
     * paths like /status can be appended without a double slash; for example, an address ending in
     * panel// becomes one ending in panel.
     */
    private fun base(context: Context): String {
        val u = url(context)
        check(u.isNotEmpty()) { "не задана ссылка на панель сервера" }
        return u.trimEnd('/')
    }

    data class Protocol(
        val id: String,
        val house: String,
        val emoji: String,
        val proto: String,
        val ok: Boolean,
        val slow: Boolean,
        val latencyMs: Int,
        val detail: String,
        val managed: Boolean,
    )

    data class Status(
        val time: String,
        val exitIp: String,
        val upCount: Int,
        val total: Int,
        val certDays: Int,
        val diskPct: Int,
        val restartedAgo: Int,
        val restarting: Boolean,
        val tcp443: Boolean,
        val udp443: Boolean,
        val protocols: List<Protocol>,
        val services: Map<String, String>,
        val events: List<String>,
    ) {
        /**
         * Any service whose state is not exactly active counts as down, so {a: active, b: failed}
         * yields [b], and an empty state string also counts as down.
         */
        val downServices: List<String> get() = services.filter { it.value != "active" }.keys.toList()
    }

    /**
     * Throws if no address is set, if the request fails or if the body is not a JSON object.
     * Fields that are merely missing get defaults instead.
     */
    fun status(context: Context): Status {
        val json = JSONObject(get("${base(context)}/status"))
        // Entries in the protocols array that are not objects are skipped by mapNotNull, and a
        // missing array gives an empty list.
        val protocols = json.optJSONArray("protocols")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let {
                    // Latency defaults to -1 when unknown, and managed defaults to true, so a
                    // protocol without that key is treated as managed.
                    Protocol(
                        id = it.optString("id"),
                        house = it.optString("house"),
                        emoji = it.optString("emoji"),
                        proto = it.optString("proto"),
                        ok = it.optBoolean("ok", false),
                        slow = it.optBoolean("slow", false),
                        latencyMs = it.optInt("latency_ms", -1),
                        detail = it.optString("detail"),
                        managed = it.optBoolean("managed", true),
                    )
                }
            }
        } ?: emptyList()
        val services = json.optJSONObject("services")?.let { o -> o.keys().asSequence().associateWith { o.optString(it) } } ?: emptyMap()
        val wdObj = json.optJSONObject("watchdog")
        val wdArr = wdObj?.optJSONArray("events")
        // Events are read only when both the watchdog object and its events array exist; otherwise
        // the list is empty.
        val events = if (wdObj != null && wdArr != null) (0 until wdArr.length()).map { wdArr.optString(it) } else emptyList()
        // The defaults -1 for restartedAgo and ? for exitIp mark values the panel did not send,
        // while counts and percentages fall back to 0.
        return Status(
            time = json.optString("time"),
            exitIp = json.optString("exit_ip", "?"),
            upCount = json.optInt("up_count", 0),
            total = json.optInt("total", 0),
            certDays = json.optInt("cert_days", 0),
            diskPct = json.optInt("disk_pct", 0),
            restartedAgo = json.optInt("restarted_ago", -1),
            restarting = json.optBoolean("restarting", false),
            tcp443 = json.optBoolean("tcp443", false),
            udp443 = json.optBoolean("udp443", false),
            protocols = protocols,
            services = services,
            events = events,
        )
    }

    /** Запросить перезапуск на сервере. */
    fun restart(context: Context): String {
        // A non-2xx code becomes a returned message rather than an exception, but connection
        // failures still propagate.
        val conn = (URL("${base(context)}/restart").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 30000
            doOutput = true
        }
        return try {
            // Writing an empty body sends the request as a POST with no payload before the
            // response code is read.
            conn.outputStream.use { it.write(ByteArray(0)) }
            val code = conn.responseCode
            if (code in 200..299) "Перезапуск запущен." else "Сервер ответил $code — перезапуск не начался."
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Прислать панели полный снимок каналов с телефона.
     */
    fun report(context: Context, probes: List<Probe>, active: String?) {
        // When active is null it is sent as an empty string, so the key is always present.
        val body = JSONObject()
            .put("network", NetworkMemory.key(context))
            .put("app", BuildConfig.VERSION_NAME)
            .put("active", active ?: "")
            .put(
                "channels",
                JSONArray().apply {
                    // When a probe's error is null, JSONObject.put removes the why key from that
                    // entry instead of writing null.
                    probes.forEach {
                        put(
                            JSONObject()
                                .put("id", it.channel.id)
                                .put("ok", it.alive)
                                .put("ms", it.delayMs)
                                .put("why", it.error)
                        )
                    }
                },
            )
        // The response code is only logged, so a non-2xx answer does not raise an error here; only
        // connection or write failures do.
        val conn = (URL("${base(context)}/report").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10000
            readTimeout = 15000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            Log.i("Marauders", "отчёт панели отправлен: ${conn.responseCode}")
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Returns the whole body as text. HttpURLConnection throws when inputStream is read on an
     * error status, so a non-2xx answer reaches status as an exception.
     */
    private fun get(url: String): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 20000
            // Caching is turned off so that each status request reflects the server's current
            // state.
            useCaches = false
        }
        return try {
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
