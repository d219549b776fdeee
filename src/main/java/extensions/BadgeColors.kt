package extensions

import app.services.DownloadServiceProvider

/** The colours of a count badge. */
class BadgeColors(val backgroundColor: Int, val textColor: Int)

/** Badges are dark with light text in the app's palette. */
fun badgeColors(palette: DownloadServiceProvider.Palette) = BadgeColors(palette.neutralDark, palette.neutralLight)
