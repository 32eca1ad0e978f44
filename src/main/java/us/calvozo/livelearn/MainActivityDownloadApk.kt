/*
 * Downloads the update APK into the cache directory and copies the byte progress into the
 * activity's fields on the UI thread.
 */
package us.calvozo.livelearn

import java.io.File

internal suspend fun MainActivity.downloadApk(update: AppUpdate): File {
    return downloadLiveLearnApk(
        this,
        update.apkUrl,
        update.versionCode,
        cacheDir,
        { downloaded: Long, total: Long ->
            runOnUiThread {
                updateDownloadedBytes = downloaded
                updateTotalBytes = total
            }
        },
    )
}
