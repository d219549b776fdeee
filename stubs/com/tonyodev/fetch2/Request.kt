// Stand-in for the Fetch download library (not served by any registry): what to download (url)
// into which file. The id is derived from both, so the same url and file give the same download.
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.Extras

class Request(val url: String, val file: String) {
    val id: Int = url.hashCode() * 31 + file.hashCode()
    var tag: String? = null
    var groupId: Int = 0
    var networkType: NetworkType = NetworkType.ALL
    var enqueueAction: EnqueueAction = EnqueueAction.UPDATE_ACCORDINGLY
    var extras: Extras = Extras()
}
