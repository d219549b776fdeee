package com.galmenia.cloudacademyapp.networking.response.v3

/** The library screen's name for a category-tree node. */
typealias CategoryTreeItem = CategoryTreeResponse
