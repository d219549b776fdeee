/*
 * Shows device storage in a settings screen as a custom preference row with a progress bar and
 * three labels. Each bind makes the bar indeterminate, loads total, free and app-used sizes
 * through an Observable, and fills the bar and labels from the result. The single subscription
 * field lets a later bind or a detach dispose a load that has not finished, so a late result does
 * not reach old views.
 */
package com.galmenia.cloudacademyapp.viewcomponents

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.galmenia.cloudacademyapp.util.applySchedulers
import com.galmenia.cloudacademyapp.util.formattedStringByteCount
import com.galmenia.cloudacademyapp.util.storage.FileStorageProvider
import com.galmenia.cloudacademyapp.util.storage.StorageUnit
import com.qa.application.R
import io.reactivex.disposables.Disposable
import kotlin.jvm.JvmOverloads
import timber.log.Timber

class StoragePreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : Preference(context, attrs, defStyleAttr) {

    /**
     * Null until the first bind; holds the one load that may still be pending.
     */
    private var subscription: Disposable? = null

    lateinit var progressBar: ProgressBar

    init {
        layoutResource = R.layout.storage_space_view
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // Reassigned on every bind, so the result lambda updates the bar from the latest holder.
        progressBar = holder.findViewById(R.id.storage_progress_bar) as ProgressBar
        val usedLabel = holder.findViewById(R.id.used_label) as TextView
        val freeLabel = holder.findViewById(R.id.free_label) as TextView
        val caLabel = holder.findViewById(R.id.ca_label) as TextView

        progressBar.isIndeterminate = true

        // Sizes in megabytes: total space, free space, space used by the app
        val callable: io.reactivex.Observable<Triple<Int, Int, Int>> = io.reactivex.Observable.fromCallable {
            // Integer division drops any part of a megabyte that is left over before the Int
            // conversion.
            val total =
                (FileStorageProvider.instance.totalSpace() / StorageUnit.MEGABYTE.bytes).toInt()
            val unused =
                (FileStorageProvider.instance.usableSpace() / StorageUnit.MEGABYTE.bytes).toInt()
            val caUsed =
                (FileStorageProvider.instance.caUsedSpace(context) / StorageUnit.MEGABYTE.bytes).toInt()
            return@fromCallable Triple(total, unused, caUsed)
        }

        // A new bind replaces the previous subscription, which is disposed first.
        subscription?.dispose()
        subscription = callable.applySchedulers()
            .subscribe({
                progressBar.isIndeterminate = false
                progressBar.max = it.first
                // Primary progress is the space used by everything except the app, and secondary
                // progress adds the app's share on top. For example, total 64000, free 20000 and
                // app 4000 give progress 40000 and secondary 44000, leaving the last 20000 as
                // free.
                progressBar.progress = it.first - it.second - it.third
                progressBar.secondaryProgress = progressBar.progress + it.third

                // The labels query storage again in exact bytes rather than reusing the rounded
                // megabyte triple.
                usedLabel.text = String.format(
                    context.getString(R.string.storage_used), FileStorageProvider.instance
                        .totalSpace().minus(FileStorageProvider.instance.usableSpace()).formattedStringByteCount()
                )
                freeLabel.text = String.format(context.getString(R.string.storage_free), FileStorageProvider.instance.usableSpace().formattedStringByteCount())
                caLabel.text = String.format(context.getString(R.string.storage_ca), FileStorageProvider.instance.caUsedSpace(context).formattedStringByteCount())
            }, { Timber.d(it) })
    }

    override fun onDetached() {
        super.onDetached()
        // Disposing here stops a load that is still running when the row leaves the screen from
        // writing to its views.
        subscription?.dispose()

    }
}
