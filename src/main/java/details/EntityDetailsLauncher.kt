package details

/** premium.EntityDetailsLauncher under the name the resource screen imports. */
typealias EntityDetailsLauncher = premium.EntityDetailsLauncher
