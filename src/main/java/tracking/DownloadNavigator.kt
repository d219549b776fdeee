package tracking

/** The download tracker and its types under the names the resource screen imports. */
typealias DownloadNavigator = navigation.DownloadNavigator
typealias DownloadType = navigation.DownloadType
