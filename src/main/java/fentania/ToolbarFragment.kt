/*
 * Base fragment that reacts to network changes and sets up a tinted back arrow on a toolbar. From
 * onCreate it observes NetworkMonitor.networkState, tied to the fragment's lifecycle. A Wi-Fi
 * event asks a BaseActivity host to refresh through needsUpdate, and every other event is ignored.
 */
package fentania

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.network.NetworkEvent
import app.network.NetworkMonitor
import com.galmenia.cloudacademyapp.activities.base.BaseActivity
import com.qa.application.R

open class ToolbarFragment : Fragment() {

    /**
     * Registered once per fragment, in onCreate, which every subclass passes through.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NetworkMonitor.networkState.observe(this) {
            handleUpdateEvent(it)
        }
    }

    private fun handleUpdateEvent(event: NetworkEvent) {
        when (event) {
            is NetworkEvent.WifiEvent -> notifyActivityUpdate()
            else -> {}
        }
    }

    val baseActivity: BaseActivity?
        get() = activity as? BaseActivity

    fun notifyActivityUpdate() {
        // Does nothing when the fragment is detached or the host is not a BaseActivity.
        baseActivity?.needsUpdate()
    }

    fun setupBackToolbarBtn(
        toolbar: Toolbar,
        color: Int = R.color.neutral800,
        onPressed: () -> Unit = { requireActivity().onBackPressed() }
    ) {
        // If the drawable cannot be loaded, the toolbar gets neither an icon nor a click listener.
        ContextCompat.getDrawable(
            requireContext(),
            R.drawable.ic_arrow_back_black,
        )?.let { navigationIcon ->
            navigationIcon.setTint(ContextCompat.getColor(requireContext(), color))
            toolbar.navigationIcon = navigationIcon
            toolbar.setNavigationOnClickListener {
                onPressed()
            }
        }
    }

    /** A back arrow in the screen's toolbar, in the default colour. */
    fun setupToolbar(toolbar: Toolbar) = setupBackToolbarBtn(toolbar)
}
