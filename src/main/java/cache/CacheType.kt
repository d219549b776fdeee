package cache

/**
 * The disk cache a response is kept in: DEFAULT for API answers, DOWNLOADS for the downloads list.
 */
enum class CacheType {
    DEFAULT,
    DOWNLOADS
}
