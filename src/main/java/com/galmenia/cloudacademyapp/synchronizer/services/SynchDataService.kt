package com.galmenia.cloudacademyapp.synchronizer.services

/**
 * The data sync. Its unique work carries this class's name, which the Downloads screen watches for
 * progress ("max_progress", "current_progress"); what the sync does is not in the program, and
 * nothing starts it.
 */
class SynchDataService
