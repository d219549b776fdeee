/*
 * Stand-in for AndroidX MediaRouter's route button (androidx.mediarouter, not served here), part of
 * the Cast stand-in: a plain button with no routes behind it.
 */
package androidx.mediarouter.app

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton

class MediaRouteButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageButton(context, attrs)
