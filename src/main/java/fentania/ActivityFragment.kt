/*
 * Casts the host to EntityViewPagerActivity, giving null for any other host.
 */
package fentania

import com.galmenia.cloudacademyapp.activities.EntityViewPagerActivity

abstract class ActivityFragment: ToolbarFragment() {

    val hostActivity: EntityViewPagerActivity?
        get() = activity as? EntityViewPagerActivity
}
