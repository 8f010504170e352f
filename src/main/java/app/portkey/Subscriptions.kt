package app.portkey

import android.content.Context
import android.net.Network
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Подписки: первичный адрес и запасные ([url], [mirrors]), скачивание
 * подписки и разбор каналов.
 */
internal object Subscriptions {

    private const val TAG = "Marauders"
    private const val PREFS = "marauders"
    private const val KEY_URL = "subscription_url"
    private const val KEY_MIRRORS = "subscription_mirrors"
    private const val URL_ASSET = "subscription-url.txt"
    private const val CACHE = "subscription.json"
    private const val ASSET = "subscription.json"

    /**
     * Адрес подписки: введён руками → из памяти; нет — читаем файл в `assets/`.
     * Нет ни того ни другого — внятная ошибка.
     */
    fun url(context: Context): String {
        val typed = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_URL, null)?.trim()
        // A blank stored value falls through to the asset. A missing asset becomes
        // IllegalStateException.
        if (!typed.isNullOrEmpty()) return typed
        return runCatching {
            context.assets.open(URL_ASSET).bufferedReader().use { it.readText().trim() }
        }.getOrElse { throw IllegalStateException("не задана ссылка на подписку") }
    }

    /** Запомнить руками введённый адрес подписки. */
    fun setUrl(context: Context, value: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_URL, value.trim()).apply()
    }

    /**
     * Запасные адреса подписки: введённые руками (по строке) плюс список
     * `mirrors` из подписки — из кэша или из вшитого файла. Первичный адрес
     * из списка исключается.
     */
    fun mirrors(context: Context): List<String> {
        val typed = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_MIRRORS, "")
            .orEmpty()
            .split('\n').map { it.trim() }
            .filter { it.startsWith("https://") }
        // The cache wins over the bundled asset. Any read or JSON failure yields no mirrors rather
        // than an error.
        val bundled = runCatching {
            val file = File(context.filesDir, CACHE)
            val text = if (file.exists()) {
                file.readText()
            } else {
                context.assets.open(ASSET).bufferedReader().use { it.readText() }
            }
            mirrorsFrom(text)
        }.getOrDefault(emptyList())
        val stable = runCatching { url(context) }.getOrNull()
        // distinct keeps the first occurrence, so typed mirrors come before bundled ones. If url()
        // fails, stable is null and nothing is removed.
        return (typed + bundled).distinct().filter { it != stable }
    }

    /** Запомнить руками введённые запасные адреса. */
    fun setMirrors(context: Context, value: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_MIRRORS, value.trim()).apply()
    }

    private fun mirrorsFrom(text: String): List<String> {
        val trimmed = text.trim()
        // An array-form subscription carries no mirrors.
        if (!trimmed.startsWith("{")) return emptyList()
        val array = JSONObject(trimmed).optJSONArray("mirrors") ?: return emptyList()
        return (0 until array.length())
            .map { array.optString(it) }
            .filter { it.startsWith("https://") }
    }

    /** Номер сборки, на которой подписка последний раз перечитана из сети. */
    private const val KEY_BUILD = "subscription_build"

    /**
     * Если на этой сборке подписка ещё не перечитывалась из сети, скачать
     * её сейчас. После успеха номер сборки запоминается, и дальше проверка
     * обходится дёшево. Не вышло — номер не запоминается, и попытка
     * повторится при следующем вызове.
     * Возвращает свежие каналы или null, когда делать было нечего либо не
     * вышло.
     */
    fun refreshIfBuildChanged(context: Context): List<Channel>? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val seen = prefs.getInt(KEY_BUILD, 0)
        // A stored value equal to this build's VERSION_CODE skips the network. The default 0 means
        // the check has never succeeded, so the first call always tries a refresh.
        if (seen == BuildConfig.VERSION_CODE) return null
        // A failure is only logged here. It does not reach the caller; null is returned instead
        // and the stored value stays as it was.
        val refreshed = runCatching { refresh(context) }
            .onFailure { Log.w(TAG, "подписку после обновления сборки взять не вышло", it) }
            .getOrNull()
        if (refreshed != null) {
            // Written only after refresh returned channels. Later calls then return null without
            // any network access.
            prefs.edit().putInt(KEY_BUILD, BuildConfig.VERSION_CODE).apply()
            Log.i(TAG, "подписка перечитана после обновления сборки")
        }
        return refreshed
    }

    /** Прочитать подписку: кэш → вшитый файл → пусто. */
    fun load(context: Context): List<Channel> {
        val text = File(context.filesDir, CACHE).takeIf { it.exists() }?.readText()
            ?: runCatching {
                context.assets.open(ASSET).bufferedReader().use { it.readText() }
            }.getOrNull()
            ?: return emptyList()
        return withLocalFacts(context, parse(text))
    }

    /** Где подписка молчит про UDP, подставить то, что запомнено локально ([UdpMemory]). */
    private fun withLocalFacts(context: Context, channels: List<Channel>): List<Channel> =
        channels.map { ch ->
            if (ch.udp == null) UdpMemory.carriesUdp(context, ch.id)
                ?.let { ch.copy(udp = it) } ?: ch
            else ch
        }

    /**
     * Скачать подписку с первого ответившего адреса: сначала основной, потом
     * запасные, и сохранить. С [bypassTunnel] запрос идёт через физическую
     * сеть ([Probes]) мимо туннеля. Не ответил ни один — ошибка со списком
     * попыток.
     */
    fun refresh(context: Context, bypassTunnel: Boolean = false): List<Channel> {
        // url() throws when no address is set, so refresh fails before any request. mirrors()
        // already drops the primary, so it is not tried twice.
        val candidates = listOf(url(context)) + mirrors(context)
        val network = if (bypassTunnel) Probes.physicalNetwork(context) else null
        val failures = mutableListOf<String>()
        for ((index, candidate) in candidates.withIndex()) {
            try {
                val channels = fetch(context, candidate, network)
                if (index > 0) Log.i(TAG, "подписка взята с зеркала: ${shortHost(candidate)}")
                return channels
            } catch (error: Exception) {
                // В сводку — только короткое имя хоста и обезличенная причина.
                failures += "${shortHost(candidate)}: ${safeProblem(error)}"
            }
        }
        error("подписку не удалось скачать ни по одному адресу — ${failures.joinToString("; ")}")
    }

    /**
     * Only the host goes into the summary, never the path or query. A malformed or hostless
     * address becomes the fixed placeholder.
     */
    private fun shortHost(address: String): String =
        runCatching { URL(address).host.takeIf { it.isNotBlank() } ?: "некорректный адрес" }
            .getOrDefault("некорректный адрес")

    /**
     * SubscriptionHttpError must come before else so the status code survives.
     * IllegalStateException here covers the empty-subscription error from fetch.
     */
    private fun safeProblem(error: Exception): String = when (error) {
        is SubscriptionHttpError -> "HTTP ${error.code}"
        is SocketTimeoutException -> "таймаут"
        is UnknownHostException -> "имя не разобралось"
        is SSLException -> "ошибка TLS"
        is JSONException -> "битый JSON"
        is IllegalStateException -> "некорректная подписка"
        else -> error::class.simpleName ?: "ошибка сети"
    }

    private class SubscriptionHttpError(val code: Int) : IOException()

    private fun fetch(context: Context, address: String, network: Network? = null): List<Channel> {
        val url = URL(address)
        // Without a network, the connection takes the default route.
        val connection = (network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("Accept", "application/json")
        val text = try {
            // Reading responseCode sends the request. A non-2xx status throws before the body is
            // read, and finally disconnects either way.
            val status = connection.responseCode
            if (status !in 200..299) throw SubscriptionHttpError(status)
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
        // Parsing comes before the cache write. A subscription that is broken or has no channels
        // throws and leaves the previous cache in place.
        val channels = parse(text)
        if (channels.isEmpty()) error("подписка не содержит ни одного канала")
        // The cache keeps the raw text without local UDP facts. load() applies them again on every
        // read.
        File(context.filesDir, CACHE).writeText(text)
        subUrl(text, "witness")?.let {
            Witness.remember(context, it)
            Log.i(TAG, "адрес свидетеля пришёл с подпиской")
        }
        panelUrl(text)?.let {
            ServerFix.setUrlFromSubscription(context, it)
            Log.i(TAG, "адрес панели пришёл с подпиской")
        }
        Log.i(TAG, "подписка обновлена: ${channels.size} каналов")
        return withLocalFacts(context, channels)
    }

    /** `{ "channels": [...] }` или просто массив — понимаем оба. */
    fun parse(text: String): List<Channel> {
        val trimmed = text.trim()
        // An object without channels gives an empty list.
        val array = if (trimmed.startsWith("{")) {
            JSONObject(trimmed).optJSONArray("channels") ?: JSONArray()
        } else {
            JSONArray(trimmed)
        }
        return (0 until array.length()).map { i ->
            val obj = array.getJSONObject(i)
            Channel(
                id = obj.optString("id", "channel-$i"),
                name = obj.optString("name", obj.optString("remarks", "канал $i")),
                core = obj.optString("core", "xray"),
                role = obj.optString("role", ""),
                priority = obj.optInt("priority", i + 1),
                config = obj.getJSONObject("config"),
                // Нет поля — null, а не false.
                fragment = if (obj.has("fragment")) obj.optBoolean("fragment") else null,
                hops = obj.optJSONArray("hops")?.let { hops ->
                    (0 until hops.length()).map { hops.optString(it) }.filter { it.isNotEmpty() }
                }.orEmpty(),
                // Берём только адрес-литерал, иначе null.
                resolver = obj.optString("resolver")
                    .takeIf(ConfigBuilder::isAddressLiteral),
                udp = if (obj.has("udp")) obj.optBoolean("udp") else null,
                mux = if (obj.has("mux")) obj.optBoolean("mux") else null,
            )
        }.sortedBy { it.priority }
    }

    /** Адрес панели из подписки (поле `panel`). */
    private fun panelUrl(text: String): String? = subUrl(text, "panel")

    /** Поле [field] подписки-объекта, если там https-адрес; иначе null. */
    private fun subUrl(text: String, field: String): String? {
        val trimmed = text.trim()
        if (!trimmed.startsWith("{")) return null
        val url = JSONObject(trimmed).optString(field)
        return url.takeIf { it.startsWith("https://") }
    }
}
