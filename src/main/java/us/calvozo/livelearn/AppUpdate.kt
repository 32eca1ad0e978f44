/*
 * The mandatory-update path of the main shell. checkLatestLiveLearnUpdate asks the backend for the
 * newest published build (GET app/latest/ under API), downloadLiveLearnApk streams that build's
 * APK into the cache folder the FileProvider serves, reporting bytes as they arrive, and
 * MandatoryUpdateScreen is the blocking screen that shows the version, the download progress and
 * any error, with one button that starts (or retries) the update.
 */
package us.calvozo.livelearn

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import us.calvozo.livelearn.ui.BrandMark
import us.calvozo.livelearn.ui.Emerald
import us.calvozo.livelearn.ui.GradientButton
import us.calvozo.livelearn.ui.Ink
import us.calvozo.livelearn.ui.Line
import us.calvozo.livelearn.ui.Muted
import us.calvozo.livelearn.ui.Notice
import us.calvozo.livelearn.ui.Paper
import us.calvozo.livelearn.ui.SystemBars

/**
 * One published build: its display name, its version code (compared with the installed one) and
 * where its APK is downloaded from.
 */
data class AppUpdate(val versionName: String, val versionCode: Int, val apkUrl: String)

/**
 * One GET of `$API/app/latest/` through [MainActivity.request]. A reply without version_code means
 * nothing is published and gives null; a non-2xx reply and network errors are thrown for the
 * caller to treat as no update.
 */
suspend fun MainActivity.checkLatestLiveLearnUpdate(): AppUpdate? = withContext(Dispatchers.IO) {
    val json = request("GET", "app/latest/", null, false)
    if (json.has("version_code")) AppUpdate(json.optString("version_name"), json.optInt("version_code"), json.optString("apk_url")) else null
}

/**
 * Streams the APK at url into cacheDir as "<package>-<versionCode>.apk", replacing an earlier
 * copy, and calls onProgress(downloaded, total) after each chunk (total is 0 when the server sends
 * no length). A non-2xx reply throws with a message the update screen shows.
 */
suspend fun downloadLiveLearnApk(
    context: Context,
    url: String,
    versionCode: Int,
    cacheDir: File,
    onProgress: (Long, Long) -> Unit,
): File = withContext(Dispatchers.IO) {
    val file = File(cacheDir, "${context.packageName}-$versionCode.apk")
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 30000
        connection.readTimeout = 60000
        val code = connection.responseCode
        if (code !in 200..299) throw Exception("Download failed ($code). Try again.")
        val total = connection.contentLengthLong.coerceAtLeast(0L)
        var downloaded = 0L
        onProgress(downloaded, total)
        connection.inputStream.use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    downloaded += read
                    onProgress(downloaded, total)
                }
            }
        }
        file
    } finally {
        connection.disconnect()
    }
}

/**
 * Blocks the app until the update is installed. busy shows the spinner on the button and the
 * byte progress; a non-blank error is shown and the button retries.
 */
@Composable
fun MandatoryUpdateScreen(versionName: String, busy: Boolean, downloaded: Long, total: Long, error: String, onUpdate: () -> Unit) {
    SystemBars(false, false, Paper)
    Column(
        Modifier.fillMaxSize().background(Paper).safeDrawingPadding().padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BrandMark(size = 72.dp)
        Spacer(Modifier.height(20.dp))
        Text("Update required", color = Ink, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(8.dp))
        Text("LiveLearn $versionName is available. Install it to keep using the app.", color = Muted, fontSize = 14.sp, lineHeight = 20.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(24.dp))
        if (busy || downloaded > 0) {
            LinearProgressIndicator(
                progress = { if (total > 0) downloaded.toFloat() / total else 0f },
                modifier = Modifier.fillMaxWidth(),
                color = Emerald,
                trackColor = Line,
            )
            Spacer(Modifier.height(8.dp))
            Text(if (total > 0) "Downloaded ${byteLabel(downloaded)} of ${byteLabel(total)}" else "Downloaded ${byteLabel(downloaded)}", color = Muted, fontSize = 12.sp)
            Spacer(Modifier.height(16.dp))
        }
        if (error.isNotBlank()) {
            Notice(error, true)
            Spacer(Modifier.height(16.dp))
        }
        GradientButton(text = if (error.isBlank()) "Update now" else "Try again", loading = busy, onClick = onUpdate)
    }
}

/**
 * For example, 512 gives "512 B", 20480 gives "20 KB" and 3670016 gives "3.5 MB".
 */
private fun byteLabel(bytes: Long): String = when {
    bytes >= 1024 * 1024 -> String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0))
    bytes >= 1024 -> "${bytes / 1024} KB"
    else -> "$bytes B"
}
