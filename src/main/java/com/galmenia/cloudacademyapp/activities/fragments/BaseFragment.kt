package com.galmenia.cloudacademyapp.activities.fragments

import fentania.ToolbarFragment

/** The screens' fragment base is ToolbarFragment, under the name these screens use. */
typealias BaseFragment = ToolbarFragment
