/*
 * Runs a request on the IO dispatcher and passes its JSON to success. After a failure it may
 * refresh the token and retry once, then resets the busy flags and either signs out on a lasting
 * 401 or shows the message before calling onError.
 */
package us.calvozo.livelearn

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun MainActivity.callApi(
    method: String,
    path: String,
    body: JSONObject?,
    auth: Boolean,
    showError: Boolean,
    success: (JSONObject) -> Unit,
    onError: ((Exception) -> Unit)?,
) {
    var latestError: Exception = try {
        val result = withContext(Dispatchers.IO) { request(method, path, body, auth) }
        // An exception thrown by success is caught below and handled the same way as a request
        // failure.
        success(result)
        return
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        error
    }
    val message = latestError.message ?: "Connection error. Please try again."
    // A 401 on an authenticated call gets one retry after refreshing the access token.
    if (auth && message.contains("401") && refresh.isNotBlank() && refreshAccessToken()) {
        try {
            val result = withContext(Dispatchers.IO) { request(method, path, body, auth) }
            success(result)
            return
        } catch (retryError: CancellationException) {
            throw retryError
        } catch (retryError: Exception) {
            latestError = retryError
        }
    }
    val latestMessage = latestError.message ?: "Connection error. Please try again."
    busy = false
    creating = false
    // A 401 is detected only by the message containing that text, and this path returns without
    // calling onError.
    if (auth && latestMessage.contains("401")) {
        signOut("Your session expired. Please sign in again.")
        return
    }
    val safeMessage = latestMessage.ifBlank { "Connection error. Please try again." }
    if (showError) {
        // Outside the app screen the error becomes a notice, and the Boot screen switches to
        // Welcome.
        if (screen == Screen.App) {
            toast(safeMessage)
        } else {
            notice = safeMessage
            noticeIsError = true
            if (screen == Screen.Boot) screen = Screen.Welcome
        }
    }
    onError?.invoke(latestError)
}
