package theme

/** The app's colour palette (app.services) under the name the resource screen imports. */
typealias ThemeColors = app.services.ThemeColors
