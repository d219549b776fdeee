package com.galmenia.cloudacademyapp.networking.local.user.cache

/** The dashboard's name for the one DashboardRepository. */
typealias DashboardRepository = com.galmenia.cloudacademyapp.networking.repository.dashboard.DashboardRepository
