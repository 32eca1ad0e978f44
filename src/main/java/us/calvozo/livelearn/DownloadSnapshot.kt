/*
 * Groups the status, byte counts, reason and local URI of one download.
 */
package us.calvozo.livelearn

private data class DownloadSnapshot(
    val status: Int,
    val downloaded: Long,
    val total: Long,
    val reason: Int,
    val localUri: String?,
)
