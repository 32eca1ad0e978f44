/*
 * The app's start, outside the test suite (`mvn -q -Plaunch test`): starts the stand-in backend on
 * 127.0.0.1, points the API setting at it, launches the manifest's launcher activity under
 * Robolectric, prints the texts of the screen it lands on and saves target/app-launch.png.
 */
package us.calvozo.livelearn

import android.content.Intent
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test fun launch() {
        val backend = startBackend()
        try {
            val context = RuntimeEnvironment.getApplication()
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: Intent(Intent.ACTION_MAIN).setClassName(context, MainActivity::class.java.name)
            val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
            idleUntil { activity.screen != Screen.Boot }
            println("LAUNCHED ${launch.component?.className} -> screen ${activity.screen}")
            println("VISIBLE TEXTS: ${visibleTexts(activity)}")
            println("SCREENSHOT: " + savePng(activity, File("target/app-launch.png")).absolutePath)
        } finally {
            backend.stop()
        }
    }
}
