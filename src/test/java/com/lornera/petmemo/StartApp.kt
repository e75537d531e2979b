package com.lornera.petmemo

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.lornera.petmemo.net.api.ApiConfig
import com.lornera.petmemo.stubserver.ApiStubServer
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app here, with Robolectric as its host: the API stand-in (stubs/) on loopback, with the
 * app pointed at it, the real App, then the manifest's launcher activity; lays out the first
 * screen and writes it to target/start-screen.png. Run with
 * `mvn -q test -Dtest=StartApp` (the README's start command); the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = ApiStubServer().start()
        System.setProperty(ApiConfig.BASE_URL_PROPERTY, server.baseUrl)
        val app = RuntimeEnvironment.getApplication()
        val launch = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        val root = activity.window.decorView
        root.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
        )
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/start-screen.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Start screen written to ${out.absolutePath}")
        server.stop()
    }
}
