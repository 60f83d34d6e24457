/*
 * Inflates every generated view-binding class by reflection inside a themed Robolectric activity,
 * and collects each failure with its cause instead of stopping at the first.
 */
package sh.sar.basedbank.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sh.sar.basedbank.R

@RunWith(RobolectricTestRunner::class)
class LayoutsTest {

    /** Every binding class inflates its layout under the app theme and finds each of its views. */
    @Test
    fun everyLayoutInflatesThroughItsBinding() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).create().get()
        // The theme is set before any inflation, so theme attributes used in the layouts resolve.
        activity.setTheme(R.style.Theme_BasedBank)
        val parent = FrameLayout(activity)
        // Binding classes are listed from the compiled classes directory, relative to the working
        // directory of the test run.
        val names = File("target/classes/sh/sar/basedbank/databinding").list()!!
            .filter { it.endsWith("Binding.class") }.map { it.removeSuffix(".class") }.sorted()
        // A floor on the count keeps an empty or wrong directory from passing with no failures.
        assertTrue(names.size >= 56)
        val failures = names.mapNotNull { name ->
            try {
                // Looks up the static inflate(LayoutInflater, ViewGroup, boolean) that each
                // binding class has.
                val inflate = Class.forName("sh.sar.basedbank.databinding.$name")
                    .getMethod("inflate", LayoutInflater::class.java, android.view.ViewGroup::class.java, Boolean::class.javaPrimitiveType)
                // Null receiver because inflate is static; attachToParent is false, so the parent
                // only supplies layout params.
                val binding = inflate.invoke(null, activity.layoutInflater, parent, false) as ViewBinding
                assertTrue(binding.root.javaClass.name, binding.root != null)
                null
            } catch (e: Exception) {
                "$name: ${(e.cause ?: e).message}"
            }
        }
        // Comparing against an empty list prints every failing binding in the assertion message.
        assertEquals(emptyList<String>(), failures)
    }
}
