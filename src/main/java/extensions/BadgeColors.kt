package extensions

import app.services.ThemeColors

/** The colours of a count badge. */
class BadgeColors(val backgroundColor: Int, val textColor: Int)

/** Badges are dark with light text in the app's palette. */
fun badgeColors(palette: ThemeColors.Palette) = BadgeColors(palette.neutralDark, palette.neutralLight)
