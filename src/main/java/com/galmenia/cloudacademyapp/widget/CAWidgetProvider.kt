/*
 * Fills each home-screen widget of this provider with content chosen from the user's state. An
 * update records the widget ids in Preferences, drops requests still pending from the earlier
 * update, and then handles each id. Anonymous users get fixed content; otherwise the stored widget
 * mode decides whether to fetch the first open assignment or the first item of the dashboard
 * progress stripe. Every fetch result or error reaches the widget through pushRemoteViews, and
 * each subscription is kept in the shared disposables list so the next update can cancel it.
 */
package com.galmenia.cloudacademyapp.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.repository.dashboard.DashboardRepository
import com.galmenia.cloudacademyapp.preferences.Preferences
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import app.core.common.analytics.Analytics
import io.reactivex.disposables.Disposable
import timber.log.Timber

class CAWidgetProvider : AppWidgetProvider() {

    /**
     * Shared by all update calls on this instance; only disposeSubscriptions empties it.
     */
    private var disposables: MutableList<Disposable>? = mutableListOf()

    fun disposeSubscriptions() {
        // Clearing the list after disposing keeps finished subscriptions from piling up across
        // updates.
        disposables?.forEach { it.dispose() }
        disposables?.clear()
    }

    override fun onUpdate(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetIds: IntArray?
    ) {
        // The check runs before addWidgetInstance, so it sees the state from before these ids were
        // stored. Analytics is sent only while Preferences reports no pinned widget, and a null
        // context throws at the !! here.
        if (!Preferences.isWidgetPinned(context)) {
            Analytics.trackWidgetAdded(context!!)
        }

        // Ids are stored as strings; a null array passes null on.
        Preferences.addWidgetInstance(context, appWidgetIds?.map { it.toString() })

        // Requests still pending from an earlier update are disposed, so their results are never
        // pushed; this update's requests, one a widget, all run.
        disposeSubscriptions()
        appWidgetIds?.forEach { updateWidget(context, appWidgetManager, it) }

        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        val extras = intent.extras

        // Any other broadcast that carries extras refreshes every widget of this provider, looked up
        // by its ComponentName; super.onReceive has already run onUpdate for APPWIDGET_UPDATE and
        // onDeleted for APPWIDGET_DELETED, which refreshes nothing.
        if (extras != null && intent.action != AppWidgetManager.ACTION_APPWIDGET_UPDATE && intent.action != AppWidgetManager.ACTION_APPWIDGET_DELETED) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val thisAppWidget = ComponentName(context, CAWidgetProvider::class.java)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget)
            onUpdate(context, appWidgetManager, appWidgetIds)
        }
    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)

        Preferences.removeWidgetInstance(context, appWidgetIds?.map { it.toString() })
    }

    fun updateWidget(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
    ) {
        // A null context pushes nothing and leaves the widget as it was.
        if (context == null) {
            return
        }

        if (PreferencesHelper.isUserAnonymous) {
            pushRemoteViews(appWidgetManager, appWidgetId, AnonymousWidgetContent(context))
        } else {
            // If the mode matches neither value, no content is pushed for this id.
            if (Preferences.getWidgetMode(context) == WidgetMode.TRAINING_PLAN) {
                updateWithAssignment(context, appWidgetManager, appWidgetId)
            } else if (Preferences.getWidgetMode(context) == WidgetMode.CONTINUE_STUDYING) {
                updateWithContinueStudying(context, appWidgetManager, appWidgetId)
            }
        }
    }

    fun updateWithAssignment(
        context: Context,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
    ) {
        disposables?.add(
            NetworkService.instance.getAssignments(completed = false).subscribe(
                {
                    // Only the first unfinished assignment is shown. A null or empty results list
                    // throws inside the success lambda, which RxJava passes to the error lambda,
                    // so the widget shows ErrorWidgetContent.
                    it.results!!.first().apply {
                        pushRemoteViews(
                            appWidgetManager,
                            appWidgetId,
                            AssignmentWidgetContent(context, this)
                        )
                    }
                },
                {
                    Timber.d(it)
                    pushRemoteViews(
                        appWidgetManager,
                        appWidgetId,
                        ErrorWidgetContent(context, it)
                    )
                }
            )
        )
    }

    fun updateWithContinueStudying(
        context: Context,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
    ) {
        disposables?.add(
            DashboardRepository.getStripes("full-activity", false).subscribe(
                {
                    // Picks the first stripe whose dynamicType is progress and takes its first
                    // item. A missing stripe or item list makes !! throw, and an empty list makes
                    // first throw; both end in the error lambda below.
                    it.firstOrNull { stripe -> stripe.dynamicType == "progress" }?.items?.first()!!
                        .apply {
                        pushRemoteViews(
                            appWidgetManager,
                            appWidgetId,
                            ContinueStudyingWidgetContent(context, this)
                        )
                    }
                },
                {
                    // This error path shows ErrorWidgetContent without logging, unlike the
                    // assignment path.
                    pushRemoteViews(
                        appWidgetManager,
                        appWidgetId,
                        ErrorWidgetContent(context, it)
                    )
                }
            )
        )
    }

    fun pushRemoteViews(
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        remoteView: RemoteViews
    ) {
        // A null manager skips the update without any error.
        appWidgetManager?.updateAppWidget(appWidgetId, remoteView)
    }
}
