/*
 * What the tests and the launcher share: the stand-in backend started on a free loopback port with
 * the app's API setting pointed at it, waiting on the main looper while IO calls finish, the texts
 * on screen, and a PNG of an activity's window.
 */
package us.calvozo.livelearn

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.io.FileOutputStream
import org.robolectric.shadows.ShadowLooper
import us.calvozo.livelearn.backend.BackendStandIn

fun startBackend(vararg args: String): BackendStandIn {
    allowPatch()
    val backend = BackendStandIn.start("--port", "0", *args)
    System.setProperty("livelearn.api", "http://127.0.0.1:${backend.port()}/api/backend")
    return backend
}

/**
 * Android's HttpURLConnection sends PATCH (saveProfile uses it); the JDK's, which runs under
 * Robolectric, refuses it by name. Its list of names takes PATCH in the place of TRACE, which the
 * app never sends (surefire opens java.net for this).
 */
private fun allowPatch() {
    val field = java.net.HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST") val methods = field.get(null) as Array<String>
    if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
}

/** Runs the main looper until [done] holds, for at most [millis]. */
fun idleUntil(millis: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        if (done()) return true
        Thread.sleep(50)
    }
    return false
}

fun visibleTexts(activity: Activity): List<String> {
    val texts = mutableListOf<String>()
    fun node(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        n.children.forEach { node(it) }
    }
    fun walk(v: View) {
        if (v is RootForTest) node(v.semanticsOwner.unmergedRootSemanticsNode)
        if (v is TextView) texts += v.text.toString()
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(activity.window.decorView)
    return texts
}

fun savePng(activity: Activity, file: File): File {
    val root = activity.window.decorView.rootView
    val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bmp))
    file.parentFile?.mkdirs()
    FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
