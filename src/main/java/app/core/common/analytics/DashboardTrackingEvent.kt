package app.core.common.analytics

/** The tracked screens; value names the screen, category and action the event. */
enum class DashboardTrackingEvent(val value: String, val category: String, val action: String) {
    DASHBOARD("dashboard", "dashboard", "view"),
    PRICING("pricing", "pricing", "view"),
    LOGIN("login", "login", "view");

    fun track(label: String?) = Analytics.trackEvent(category, action, label)
}
