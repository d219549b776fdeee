package callbacks

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import resourcemodel.ResourceRequest
import resourcemodel.ResourceViewModel

/** A screen that shows a resource: it is handed the resource file's address once the platform allows it. */
interface ActivityCallbacks {
    var viewModel: ResourceViewModel

    fun setResource(resourceUrl: String, resourceName: String)

    /** Asks the platform for the resource's file through [request] and hands its address to [setResource]. */
    fun startDownload(activity: FragmentActivity, request: ResourceRequest, resourceName: String) {
        viewModel = ViewModelProvider(activity, request).get(request.entityId, ResourceViewModel::class.java)
        viewModel.resourceUrl.observe(activity) { setResource(it, resourceName) }
    }
}
