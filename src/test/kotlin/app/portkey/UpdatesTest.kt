/*
 * Checks Updates, which downloads a release APK into cache/updates and hands it to the installer.
 * The download resumes a partial file and is checked for size, SHA-256 and signer, the signer
 * compared with the app's own. Robolectric cannot read the signer from an APK, so archiveSignedBy
 * registers package info for the exact file path, and ourSignature sets the app's own signature
 * before each test. serving answers /a.apk from the fixture, honours a "bytes=N-" Range header and
 * records each header it sees. The last test covers where the manifest URL comes from, how the
 * manifest is read and how versions compare.
 */
package app.portkey

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {

    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The fixture APK; hex(apk) is the checksum a matching release carries.
     */
    private val apk = File(Local.fixtures, "signer.apk").readBytes()
    private val dir = File(context.cacheDir, "updates")
    /**
     * Each request's Range header, null when none was sent.
     */
    private val ranges = mutableListOf<String?>()

    /**
     * A SigningInfo with one signature, taken from the fixture certificate who.der.
     */
    private fun signed(who: String) = SigningInfo().also {
        shadowOf(it).setSignatures(arrayOf(Signature(File(Local.fixtures, "$who.der").readBytes())))
    }

    /** The downloaded file's signer as the package manager reads it; Robolectric can't read it from the APK. */
    private fun archiveSignedBy(version: String, who: String?) = shadowOf(context.packageManager).setPackageArchiveInfo(
        File(dir, "portkey-$version.apk").absolutePath,
        PackageInfo().apply {
            packageName = context.packageName
            // A null signer leaves signingInfo null, the case where no signer can be read.
            signingInfo = who?.let(::signed)
        },
    )

    /**
     * The defaults match the fixture: version 3.7, its true size and checksum; tests override one
     * field to break it.
     */
    private fun release(version: String = "3.7", sha256: String = hex(apk), size: Long = apk.size.toLong()) =
        Updates.Release(version, "", "https://portkey.test/a.apk", size, sha256)

    /**
     * Two lowercase hex digits per byte, so a 32-byte digest gives 64 characters.
     */
    private fun hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun serving(block: () -> Unit) = Local.Https().use { https ->
        https.route("/a.apk") {
            val range = it.requestHeaders.getFirst("Range")
            ranges += range
            // "bytes=1000-" yields 1000; with no header, from is 0 and the whole file is sent.
            val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            // A ranged request gets 206 and only the rest, e.g. apk.size - 1000 bytes.
            it.sendResponseHeaders(if (range != null) 206 else 200, (apk.size - from).toLong())
            it.responseBody.write(apk, from, apk.size - from)
        }
        block()
    }

    @Before
    fun ourSignature() {
        // The app is signed by the same fixture key, so "signer" matches it and "other" does not.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo = signed("signer")
    }

    @Test
    fun resumesChecksAndHandsTheApkToTheInstaller() {
        dir.mkdirs()
        // The first 1000 bytes under the name the download uses make it resume: the only Range
        // sent is "bytes=1000-".
        File(dir, "portkey-3.7.apk").writeBytes(apk.copyOf(1000))
        // An older version's file, which the download removes.
        File(dir, "portkey-3.5.apk").writeText("old")
        archiveSignedBy("3.7", "signer")
        serving {
            // The reply reports the download in MB and asks the user to confirm installation.
            assertEquals("Скачано 0 МБ. Подтвердите установку.", Updates.downloadAndInstall(context, release()))
        }
        assertEquals(listOf("bytes=1000-"), ranges)
        assertFalse(File(dir, "portkey-3.5.apk").exists())
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The APK is offered through a content URI under the app.portkey.updates authority, not as
        // a file path.
        assertEquals(Uri.parse("content://app.portkey.updates/updates/portkey-3.7.apk"), intent.data)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // Exactly these two flags, and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
    }

    @Test
    fun refusesWhatItCannotTrust() {
        // Each refusal must also leave no file of that version behind.
        fun refusal(release: Updates.Release, signer: String? = "signer"): String? {
            archiveSignedBy(release.version, signer)
            val message = runCatching { Updates.downloadAndInstall(context, release) }.exceptionOrNull()?.message
            assertFalse(File(dir, "portkey-${release.version}.apk").exists())
            return message
        }
        serving {
            // An empty sha256 is refused: the manifest has no checksum, so the update is not
            // installed.
            assertEquals("в манифесте нет sha256 — такое обновление не ставим", refusal(release(sha256 = "")))
            // The message quotes the expected sum cut to 16 hex digits plus an ellipsis, here 16
            // zeros from the 64.
            assertTrue(refusal(release(sha256 = "00".repeat(32)))!!.startsWith("контрольная сумма не совпала: ждали 0000000000000000…"))
            assertEquals("обновление подписано другим ключом — это не наша сборка", refusal(release(), "other"))
            // Unreadable signing info is refused on its own message: the update's signature could
            // not be read.
            assertEquals("подпись обновления прочитать не удалось — не ставим", refusal(release(), null))
            // A short download stays on disk to be resumed.
            val short = runCatching { Updates.downloadAndInstall(context, release("3.8", size = apk.size + 1L)) }
            // Declaring one byte more than is served fails with "arrived N of N+1 bytes"…
            assertEquals("доехало ${apk.size} из ${apk.size + 1} байт", short.exceptionOrNull()?.message)
            // …yet the partial file stays at N bytes, ready to resume.
            assertEquals(apk.size.toLong(), File(dir, "portkey-3.8.apk").length())
            assertThrows(IllegalArgumentException::class.java) {
                // An http download link is rejected with IllegalArgumentException.
                Updates.downloadAndInstall(context, release().copy(apkUrl = "http://portkey.test/a.apk"))
            }
        }
        // No refusal reached the installer.
        assertNull(shadowOf(context).nextStartedActivity)
    }

    @Test
    fun manifestAndVersions() {
        Subscriptions.setUrl(context, "https://portkey.test:8443/sub.json?token=x")
        // Without an explicit manifest URL, it is derived from the subscription link: same scheme,
        // host and port, path replaced by /portkey-update.json, query dropped.
        assertEquals("https://portkey.test:8443/portkey-update.json", Updates.manifestUrl(context))
        Subscriptions.setUrl(context, "https://portkey.test/sub.json")
        Local.Https().use { https ->
            https.reply(
                "/portkey-update.json", 200,
                """{"version":"v3.7","notes":" new ","apk":"https://portkey.test/a.apk","sources":["https://mirror.test/a.apk"," "],"size":10,"sha256":" ABC "}""",
            )
            val latest = Updates.latest(context)
            // A leading "v" is stripped from the version, notes and sha256 are trimmed, sha256 is
            // lowercased, and a blank source is dropped.
            assertEquals(Updates.Release("3.7", "new", "https://portkey.test/a.apk", 10, "abc", listOf("https://mirror.test/a.apk")), latest)
            // Sources come first, the primary apk link last.
            assertEquals(listOf("https://mirror.test/a.apk", "https://portkey.test/a.apk"), latest.downloadFrom())
            // An explicit manifest URL replaces the derived one.
            Updates.setManifestUrl(context, "https://portkey.test/other.json")
            assertEquals("https://portkey.test/other.json", Updates.manifestUrl(context))
            https.reply("/other.json", 200, """{"version":"3.8","apk":"https://portkey.test/a.apk","sources":["http://mirror.test/a.apk"]}""")
            // An http source makes latest throw.
            assertThrows(IllegalArgumentException::class.java) { Updates.latest(context) }
        }
        // Parts compare as numbers, so 10 beats 9.
        assertTrue(Updates.isNewer("0.10", "0.9"))
        assertTrue(Updates.isNewer("v1.2-rc3", "1.2"))
        // 1.2 and 1.2.0 count as equal, so neither is newer.
        assertFalse(Updates.isNewer("1.2", "1.2.0"))
        // 1.2 is decided by its second part, 2 against 1, before the 9 is reached.
        assertFalse(Updates.isNewer("1.1.9", "1.2"))
    }
}
