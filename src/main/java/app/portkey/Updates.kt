package app.portkey

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Обновление приложения.
 *
 * Телефон только скачивает и ставит. БЕЗОПАСНОСТЬ здесь не на скачивании, а на
 * [requireOurSignature]: APK встаёт, ТОЛЬКО если подписан НАШИМ ключом.
 * Проверка «откуда качаем» — лишь удобство (чтобы не тащить левое);
 * даже если её обмануть, ничего не выйдет — поставить можно только APK,
 * подписанный тем же ключом, что и установленный.
 */
object Updates {
    private const val TAG = "Marauders"
    private const val PREFS = "marauders"
    private const val KEY_URL = "update_url"
    private const val MANIFEST = "/portkey-update.json"

    /** Адрес манифеста. По умолчанию — [MANIFEST] на хосте «подписки» телефона;
     *  его можно поменять через [setManifestUrl], если манифест лежит в другом месте. */
    fun manifestUrl(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val custom = prefs.getString(KEY_URL, null)?.trim()
        // A blank saved value falls back to the default address, so saving an empty string resets
        // it.
        if (!custom.isNullOrEmpty()) return custom
        val sub = Subscriptions.url(context).let(::URL)
        // A URL without an explicit port reports -1, so no port is written. The subscription's
        // path and query are dropped; only scheme, host and port are kept.
        val port = if (sub.port == -1) "" else ":${sub.port}"
        return "${sub.protocol}://${sub.host}$port$MANIFEST"
    }

    fun setManifestUrl(context: Context, value: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_URL, value.trim()).apply()
    }

    data class Release(
        val version: String,
        val notes: String,
        val apkUrl: String,
        val sizeBytes: Long,
        /** Отпечаток скачиваемого APK. Пусто — такое обновление не ставим (см. downloadAndInstall). */
        val sha256: String = "",
        /** Дополнительные адреса APK; пробуются раньше [apkUrl] (см. [downloadFrom]). */
        val sources: List<String> = emptyList()
    ) {
        /**
         * Откуда качать, в порядке обращения: сначала [sources], затем [apkUrl];
         * пустые адреса и повторы отброшены.
         */
        fun downloadFrom(): List<String> =
            (sources + apkUrl).filter { it.isNotEmpty() }.distinct()
    }

    fun interface Progress {
        /** done — сколько скачано, total — сколько ожидаем, perSecond — средняя скорость (0 в конце). */
        fun onBytes(done: Long, total: Long, perSecond: Long)
    }

    /** Читаем манифест, не скачивая сам APK. */
    fun latest(context: Context): Release {
        val json = JSONObject(get(manifestUrl(context)))
        val src = json.optString("apk")
        // sources — список ДОПОЛНИТЕЛЬНЫХ адресов, которые несёт тот же манифест.
        val sources = json.optJSONArray("sources")?.let { arr ->
            (0 until arr.length()).map { arr.optString(it).trim() }.filter { it.isNotEmpty() }
        }.orEmpty()
        // Каждый адрес — и главный, и резервные — обязан быть https.
        (sources + src).filter { it.isNotEmpty() }.forEach(::requireSafeSource)
        return Release(
            version = json.optString("version").removePrefix("v"),
            notes = json.optString("notes").trim(),
            apkUrl = src,
            sizeBytes = json.optLong("size"),
            // Отпечаток храним в нижнем регистре.
            sha256 = json.optString("sha256").trim().lowercase(),
            sources = sources
        )
    }

    /**
     * Источник обновления должен быть https.
     *
     * Подлинность APK проверяет подпись (requireOurSignature),
     * но по HTTP файл можно подменить по дороге.
     */
    internal fun requireSafeSource(url: String) {
        val scheme = URL(url).protocol
        require(scheme.equals("https", ignoreCase = true)) {
            "обновление предлагается не по https: $scheme"
        }
    }

    /** «0.1.0-abc » → [0,1,0]. Нецифровое не роняет сравнение одной версии на целой строке. */
    private fun parts(v: String): List<Int> =
        v.trim().removePrefix("v")
            .split(Regex("[^0-9]+"))
            .filter { it.isNotEmpty() }
            .map(String::toInt)

    /** true — remote строго новее current: сравниваем части по порядку, 0.10 > 0.9.
     *  String.compareTo бросил бы 0.9 выше 0.10 — и обновление бы просто не приезжало. */
    fun isNewer(remote: String, current: String): Boolean {
        // "1.2-rc3" parses to [1,2,3]. A digit run beyond Int range throws NumberFormatException.
        val r = parts(remote)
        val c = parts(current)
        // Missing parts count as zero, so "1.2" and "1.2.0" are equal and neither is newer.
        for (i in 0 until maxOf(r.size, c.size)) {
            val rv = r.getOrElse(i) { 0 }
            val cv = c.getOrElse(i) { 0 }
            if (rv != cv) return rv > cv
        }
        return false
    }

    /**
     * Скачиваем APK, перебирая источники по порядку (до [ATTEMPTS] попыток на каждый),
     * проверяем размер, sha256 и подпись и отдаём системе на установку.
     */
    fun downloadAndInstall(context: Context, release: Release, progress: Progress = Progress { _, _, _ -> }): String {
        val sources = release.downloadFrom()
        require(sources.isNotEmpty()) { "в манифесте нет ссылки на APK" }
        // Адреса проверяем и здесь: Release мог быть собран не через `latest`.
        sources.forEach(::requireSafeSource)

        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        // The name carries the version, so a retry of the same release resumes its own partial
        // file.
        val apk = File(dir, "portkey-${release.version}.apk")
        // Один файл обновления в кэше, не множество оставшихся от неудачных закачек.
        dir.listFiles()?.forEach { if (it != apk) it.delete() }

        // Последняя ошибка; после удачной закачки — null.
        var failure: Exception? = null
        attempt@ for (src in sources) {
            for (n in 1..ATTEMPTS) {
                try {
                    fetch(src, apk, release.sizeBytes, progress)
                    // Errors from earlier failed attempts are cleared so they are not thrown after
                    // a successful download.
                    failure = null
                    break@attempt
                } catch (e: Exception) {
                    failure = e
                    Log.w(TAG, "закачка с $src, попытка $n: ${e.message}")
                    // Недокачанный файл не годится для продолжения — начинаем заново.
                    if (e is RestartNeeded) apk.delete()
                }
            }
        }
        // This is reached with an error only when every attempt on every source failed, and it
        // throws the last error.
        if (failure != null) throw failure

        Log.i(TAG, "обновление скачано: ${apk.length()} байт")

        // A size of 0, which is also what a missing "size" field gives, skips this check.
        if (release.sizeBytes > 0 && apk.length() != release.sizeBytes) {
            apk.delete()
            error("размер не совпал: обещали ${release.sizeBytes} байт, пришло ${apk.length()}")
        }

        // Хэш отсекает подменённый или битый файл ещё до проверки подписи.
        if (release.sha256.isEmpty()) {
            // Без отпечатка проверять нечего — такое не ставим.
            apk.delete()
            error("в манифесте нет sha256 — такое обновление не ставим")
        }
        val got = sha256(apk)
        if (!got.equals(release.sha256, ignoreCase = true)) {
            apk.delete()
            error("контрольная сумма не совпала: ждали ${release.sha256.take(16)}…, получили ${got.take(16)}…")
        }
        Log.i(TAG, "sha256 обновления сошлась")

        requireOurSignature(context, apk)

        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK is needed because the context need not be an Activity. The read grant lets
            // the installer open a file in our private cache.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
        // Whole megabytes: 45,600,000 bytes shows as 45.
        return "Скачано ${apk.length() / 1_000_000} МБ. Подтвердите установку."
    }

    /**
     * Качаем с точки, где оборвались (заголовок Range).
     */
    private fun fetch(src: String, apk: File, expected: Long, progress: Progress) {
        var done = if (apk.exists()) apk.length() else 0L
        // An earlier attempt may have left the complete file behind; in that case no connection is
        // opened.
        if (expected > 0 && done == expected) { progress.onBytes(done, expected, 0); return }
        // Больше, чем весит файл, — это не наш файл, а остаток чужой или обрезанной загрузки.
        if (expected > 0 && done > expected) throw RestartNeeded("на диске больше, чем обещал сервер")

        val conn = (URL(src).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            // 30с тишины = рвём, а не ждём вечно.
            readTimeout = CHUNK_TIMEOUT_MS
            instanceFollowRedirects = true
            if (done > 0) setRequestProperty("Range", "bytes=$done-")
        }
        try {
            val code = conn.responseCode
            val resumed = code == HttpURLConnection.HTTP_PARTIAL
            // A Range request answered with anything but 206, short of a server error, means the
            // server is sending the whole file or refuses the range. Appending to the partial file
            // would corrupt the APK, so RestartNeeded makes the caller delete the file. A 5xx only
            // fails this attempt, and the next one resumes.
            if (done > 0 && !resumed && code < 500) throw RestartNeeded("на запрос хвоста сервер ответил $code")
            if (code !in 200..299) throw IOException("сервер ответил $code")
            val total = when {
                expected > 0 -> expected
                // On a 206 response, Content-Length covers only the tail. For example, 40 MB
                // already on disk plus a 60 MB tail gives a total of 100 MB.
                resumed -> done + conn.contentLengthLong
                else -> conn.contentLengthLong
            }
            // A full response rewrites the file from byte zero, so the count starts again from
            // zero. The stream below opens in overwrite mode in this case.
            if (!resumed) done = 0L

            FileOutputStream(apk, resumed).use { out ->
                conn.inputStream.use { input ->
                    val buf = ByteArray(65_536)
                    var last = 0L
                    var window = 0L
                    val started = System.currentTimeMillis()
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n; window += n
                        val now = System.currentTimeMillis()
                        // Progress is reported at most every 200 ms, not once per 64 KB buffer.
                        if (now - last >= 200) {
                            // The window counter is never reset, so this is the average speed
                            // since the connection opened. For example, 3,000,000 bytes after 1500
                            // ms gives 2,000,000 B/s. The elapsed time is held to at least 1 ms so
                            // the division never hits zero.
                            progress.onBytes(done, total, (window / ((now - started).coerceAtLeast(1) / 1000.0)).toLong())
                            last = now
                        }
                    }
                }
            }
            progress.onBytes(done, total, 0)
        } finally {
            conn.disconnect()
        }

        if (expected > 0 && apk.length() != expected) {
            throw IOException("доехало ${apk.length()} из $expected байт")
        }
    }

    // Продолжать с места обрыва нельзя — файл надо качать заново.
    private class RestartNeeded(msg: String) : IOException(msg)

    // Сколько ждём данных, прежде чем счесть соединение мёртвым.
    private const val CHUNK_TIMEOUT_MS = 30_000

    // 4 попытки на каждый источник; после — пробуем следующий.
    private const val ATTEMPTS = 4

    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(65_536)
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        // Lowercase hex, the same form latest() stores for the manifest value.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Читаем подпись скачанного и сравниваем с подписью себя.
     * Совпало — установка; нет — файл удаляется, Android на чужой подписи и так отбросит его,
     * но тогда мы хоть не держим чужой APK в кэше.
     *
     * Сравниваем именно отпечатки сертификатов установленной и скачанной сборки.
     */
    internal fun requireOurSignature(context: Context, apk: File) {
        val pm = context.packageManager
        // From P onward, signing info includes the key rotation history; older versions only have
        // the flat signature list.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            PackageManager.GET_SIGNING_CERTIFICATES else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        val mine = certificatesOf(@Suppress("DEPRECATION") pm.getPackageInfo(context.packageName, flags))
        val theirs = certificatesOf(@Suppress("DEPRECATION") pm.getPackageArchiveInfo(apk.absolutePath, flags))
        // Both sets must be non-empty. Without this, two unreadable signatures would compare as
        // equal empty sets and pass.
        if (theirs.isEmpty() || mine.isEmpty()) {
            apk.delete()
            error("подпись обновления прочитать не удалось — не ставим")
        }
        // Set equality requires the same certificate fingerprints on both sides; order does not
        // matter.
        if (theirs != mine) {
            apk.delete()
            error("обновление подписано другим ключом — это не наша сборка")
        }
        Log.i(TAG, "подпись обновления совпала с установленной")
    }

    private fun certificatesOf(info: android.content.pm.PackageInfo?): Set<String> {
        if (info == null) return emptySet()
        val sigs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A package without signing info gives an empty set, which the caller refuses.
            val signing = info.signingInfo ?: return emptySet()
            // Несколько подписантов — берём всех; один — берём историю ротации его ключа.
            if (signing.hasMultipleSigners()) signing.apkContentsSigners
            else signing.signingCertificateHistory
        } else {
            @Suppress("DEPRECATION") info.signatures
        } ?: emptyArray()
        // Any certificate whose digest fails is dropped rather than failing the whole read.
        return sigs.mapNotNull {
            runCatching {
                MessageDigest.getInstance("SHA-256").digest(it.toByteArray())
                    .joinToString("") { b -> "%02x".format(b) }
            }.getOrNull()
        }.toSet()
    }

    private fun get(url: String): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 20_000
            useCaches = false
        }
        // For error statuses, inputStream throws IOException, so a 4xx or 5xx reply never reaches
        // the JSON parser.
        return try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
    }
}
