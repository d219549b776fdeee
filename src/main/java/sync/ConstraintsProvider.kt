package sync

import androidx.work.Constraints
import androidx.work.NetworkType

/**
 * Constraints for background work that needs the network (WorkConstraints in the network layer).
 */
class ConstraintsProvider private constructor() {
    val connectedConstraints: Constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    companion object {
        val instance: ConstraintsProvider by lazy { ConstraintsProvider() }
    }
}
