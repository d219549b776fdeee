package details

/** navigation.ExtraKeys under the name the resource screen imports. */
typealias ExtraKeys = navigation.ExtraKeys
