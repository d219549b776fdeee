/*
 * Checks the generated view bindings under Robolectric. Inflating the downloads layout with the
 * app theme gives the expected ids and button text. Binding an empty LinearLayout throws a
 * NullPointerException naming the first missing view by its full resource name.
 */
package app.binding

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.LinearLayout
import org.robolectric.RuntimeEnvironment
import com.qa.application.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BindingInflateTest {
    /**
     * The app theme wraps the application context so that themed attributes in the layouts resolve
     * during inflation.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)

    @Test
    fun inflateReadsTheLayoutViews() {
        val binding = DownloadFragmentBinding.inflate(LayoutInflater.from(context), null, false)
        assertEquals(R.id.downloads_list, binding.downloadsList.id)
        assertEquals(R.id.toolbar_button, binding.toolbarButton.id)
        assertEquals("Edit", binding.toolbarButton.text.toString())
        // indexOfChild returns -1 unless the banner is a direct child of the root.
        assertTrue(binding.root.indexOfChild(binding.synchProgressBanner) >= 0)
    }

    @Test
    fun bindNamesTheFirstMissingView() {
        val root = LinearLayout(context)
        val error = runCatching { LoginErrorViewBinding.bind(root) }.exceptionOrNull()
        assertTrue(error is NullPointerException)
        assertEquals("Missing required view with ID: com.qa.application:id/back_arrow", error!!.message)
    }
}
