package sh.sar.basedbank.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import sh.sar.basedbank.MainActivity

/**
 * Stands in for the phone that starts the app: Robolectric (reached through its JUnit runner, the
 * only way it is driven) hosts the app, the local bank server answers its calls, and the launcher
 * intent goes to MainActivity. Each activity started in turn is brought up, and the screen reached
 * is written to target/screens/start.png. Run: `mvn -B -q test-compile exec:exec@start`.
 */
object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(Phone::class.java)
        result.failures.forEach { println(it.trace) }
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    class Phone {
        @Test
        fun launch() {
            AndroidKeyStoreStub.install()
            BankServer.start()
            var intent: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            var screen: Activity? = null
            // Follows the routing activities (MainActivity, the lock) to the first one that stays.
            repeat(5) {
                val next = intent ?: return@repeat
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(next.component!!.className) as Class<Activity>
                val activity = Robolectric.buildActivity(cls, next).setup().get()
                shadowOf(Looper.getMainLooper()).idle()
                println("started ${cls.simpleName}")
                screen = activity
                intent = shadowOf(activity).nextStartedActivity
                // An activity that starts another without finishing stays the shown screen here,
                // though on a phone the started activity would come on top.
                if (!activity.isFinishing) intent = null
            }
            val root = screen!!.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/screens/start.png").absoluteFile.apply { parentFile.mkdirs() }
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("${screen!!.javaClass.simpleName} shown; wrote $png")
        }
    }
}
