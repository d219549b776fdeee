/*
 * Fills one download card from a grouped download: the entity's type, title and duration, a
 * progress banner or a message banner picked from the group status and the Wi-Fi state, and
 * buttons that pass the item and its current adapter position to the delete, pause/resume and
 * retry callbacks. bind works out the Wi-Fi flag once, then runs bindEntityInfo,
 * bindProgressBanner and bindActions in that order, and last sets a card click that opens the
 * entity's details. The banner colours are resolved when the holder is built, so a reused holder
 * keeps those colours. Every listener is replaced on each bind, so clicks always act on the
 * download bound most recently.
 */
package app.downloads.ui

import com.galmenia.cloudacademyapp.util.showIf
import com.galmenia.cloudacademyapp.util.gone
import com.galmenia.cloudacademyapp.util.show
import app.download.DownloadManager
import app.network.NetworkMonitor
import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galmenia.cloudacademyapp.downloads.model.base.GroupEntityDownloadable
import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.galmenia.cloudacademyapp.networking.response.v3.SlugType
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.qa.application.R
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Status
import app.services.ThemeColors
import utils.DurationFormatter
import utils.ViewUtils
import app.details.EntityDetailsLauncher
import q6.ConfirmDialogBuilder

class DownloadViewHolder(
    itemView: View,
    private val deleteCallback: ((Int, GroupEntityDownloadable) -> Unit)?,
    private val progressActionCallback: ((Int, GroupEntityDownloadable) -> Unit)?,
    private val retryCallback: ((Int, GroupEntityDownloadable) -> Unit)?
) : RecyclerView.ViewHolder(itemView) {

    // Banner colours for the normal and the failed state, taken from the current palette
    private val normalBackgroundColor = ViewUtils.normalColors(ThemeColors.resolve(itemView.context).palette).background
    private val normalTextColor =  ViewUtils.normalColors(ThemeColors.resolve(itemView.context).palette).text
    private val errorBackgroundColor =  ViewUtils.errorColors(ThemeColors.resolve(itemView.context).palette).background
    private val errorTextColor =  ViewUtils.errorColors(ThemeColors.resolve(itemView.context).palette).text

    /**
     * Builds the duration text. For a LAB, the "up to" string is put before the formatted
     * duration. For any type not in the list, the prefix is empty.
     */
    private fun formatDuration(context: Context, entityType: StripeType, duration: Int) : String {
        // Only these types get the "up to" prefix; the others show the formatted duration alone.
        val btnText = if (listOf(
                StripeType.QUIZ,
                StripeType.EXAM,
                StripeType.LEARNING_PATH,
                StripeType.LAB,
                StripeType.LABCHALLENGE
            ).contains(entityType)
        ) context.getString(R.string.duration_up_to) else ""
        // trim() drops the leading space that is left when the prefix is empty, so a plain
        // formatted duration is returned.
        return "$btnText ${DurationFormatter.formatDuration(context.resources, duration)}".trim()
    }

    /**
     * Sets up the delete, pause/resume and message buttons. Each lambda captures this download, so
     * the handlers act on the item bound last, not on the one the holder was created for.
     */
    private fun bindActions(download: GroupEntityDownloadable) {
        val deleteBtn = itemView.findViewById<MaterialButton>(R.id.delete_downloadable)
        val progressActionBtn = itemView.findViewById<MaterialButton>(R.id.progress_btn_action)
        val messageActionBtn = itemView.findViewById<MaterialButton>(R.id.progress_message_btn_action)

        // Quizzes are fetched by a worker, not by Fetch, so they have no pause/resume button.
        if (download.entity.compoundId?.entityType == StripeType.QUIZ.extendedName) progressActionBtn.gone() else progressActionBtn.show()

        // The icon tint follows the same failed-or-normal choice as the banner text, so the button
        // matches its banner.
        messageActionBtn.iconTint = ColorStateList.valueOf(
            if (download.groupStatus == Status.FAILED) errorTextColor else normalTextColor
        )

        // The icon shows the status at bind time. It is a pause icon only while downloading, and a
        // play icon for every other status, including queued and failed.
        progressActionBtn.icon = if (download.groupStatus == Status.DOWNLOADING) ContextCompat.getDrawable(itemView.context, R.drawable.ic_pause)
        else ContextCompat.getDrawable(itemView.context, R.drawable.ic_play)

        // adapterPosition is read when the click happens, not at bind time, so the callback gets
        // the holder's current position.
        deleteBtn.setOnClickListener { deleteCallback?.invoke(adapterPosition, download) }

        // The click handler below disables the button, so it must be enabled again here. Otherwise
        // it would stay disabled after the holder is reused.
        progressActionBtn.isEnabled = true
        progressActionBtn.setOnClickListener {
            it.isEnabled = false
            progressActionCallback?.invoke(adapterPosition, download)
            // The icon is worked out again from the captured download, so it changes only if the
            // callback changed that object's groupStatus.
            progressActionBtn.icon = if (download.groupStatus == Status.DOWNLOADING) ContextCompat.getDrawable(itemView.context, R.drawable.ic_pause)
            else ContextCompat.getDrawable(itemView.context, R.drawable.ic_play)
        }

        // A failed group retries. In any other status, this button opens the cellular confirmation
        // dialog, whose positive action calls applyNetworkTypeToDownloads with false for this
        // entity. Its negative action only dismisses the dialog.
        messageActionBtn.setOnClickListener {
            if (download.groupStatus == Status.FAILED) {
                retryCallback?.invoke(adapterPosition, download)
            } else {
                ConfirmDialogBuilder.getInstance().createCellularDownloadDialog(
                    itemView.context,
                    onPositive = { _, _ ->
                        DownloadManager.applyNetworkTypeToDownloads(
                            false,
                            download.entity
                        )
                    },
                    onNegative = { dialog, _ -> dialog.dismiss() }
                ).show()
            }
        }
    }

    /**
     * The two banners never show together. Failed, or queued while waiting for Wi-Fi with a
     * WIFI_ONLY network type, shows the message banner. Downloading, paused, or queued with
     * progress 40 and not waiting for Wi-Fi shows the progress banner. A completed group shows
     * neither.
     */
    private fun bindProgressBanner(download: GroupEntityDownloadable, isWaitingForWifi: Boolean) {
        val progressBanner = itemView.findViewById<RelativeLayout>(R.id.progress_banner)
        val messageBanner = itemView.findViewById<RelativeLayout>(R.id.message_banner)
        val messageTextView = itemView.findViewById<TextView>(R.id.message)
        val contentDescription = itemView.findViewById<TextView>(R.id.children_description)
        val divider = itemView.findViewById<View>(R.id.banner_divider)
        val itemProgressBar = progressBanner.findViewById<ProgressBar>(R.id.download_progress)
        val itemProgressLabel = progressBanner.findViewById<TextView>(R.id.progress_label)

        val isProgressBannerVisible = download.groupStatus == Status.DOWNLOADING || download.groupStatus == Status.PAUSED || ( download.groupStatus == Status.QUEUED && download.groupProgress > 0 && !isWaitingForWifi)
        progressBanner.showIf(isProgressBannerVisible)

        val isMessageBannerVisible = download.groupStatus == Status.FAILED || ( download.groupStatus == Status.QUEUED  && isWaitingForWifi && download.networkType == NetworkType.WIFI_ONLY)
        messageBanner.showIf(isMessageBannerVisible)

        messageBanner.setBackgroundColor(
            if (download.groupStatus == Status.FAILED) errorBackgroundColor
            else normalBackgroundColor
        )

        messageTextView.setTextColor(
            if (download.groupStatus == Status.FAILED) errorTextColor
            else normalTextColor
        )

        // Only the first compound drawable (the start/left slot) is tinted. If that slot is null,
        // nothing happens.
        messageTextView.compoundDrawables.firstOrNull()?.setTint(
            if (download.groupStatus == Status.FAILED) errorTextColor
            else normalTextColor
        )

        messageTextView.text = download.associatedMessage

        divider.setBackgroundColor(
            if (download.groupStatus == Status.FAILED) errorBackgroundColor
            else normalBackgroundColor
        )

        itemProgressBar.progress = download.groupProgress

        // A paused bar takes the normal text colour, and every other status uses primary700.
        itemProgressBar.progressTintList = if (download.groupStatus == Status.PAUSED) ColorStateList.valueOf(normalTextColor)
        else ColorStateList.valueOf(ContextCompat.getColor(itemView.context, R.color.primary700))

        // The paused label comes from the enum name, so PAUSED becomes "Paused". Otherwise
        // progress 40 gives "40%".
        itemProgressLabel.text =  if (download.groupStatus == Status.PAUSED) Status.PAUSED.name.lowercase().replaceFirstChar { it.uppercase() } else  "${download.groupProgress}%"

        // The line is shown only when stepsCount is above 1 and there are child downloads. A null
        // stepsCount hides it. The text below is still filled in while the line is hidden. For
        // example, 3 children with 2 completed formats the pattern with 2 and 3.
        contentDescription.showIf(download.entity.stepsCount?.let { it > 1 && download.childDownloads.isNotEmpty() } ?: false)
        val messagePattern = itemView.context.getString(R.string.subelements_msg)
        val contentCount = download.childDownloads.filter { it.status == Status.COMPLETED }.size
        val msg = String.format(messagePattern, contentCount, download.childDownloads.size)
        contentDescription.text = itemView.context.getString(R.string.downloaded_msg, msg)
    }

    private fun bindEntityInfo(entity: Entity) {
        // compoundId and its entityType must be non-null, or !! throws a NullPointerException.
        val entityType = StripeType.createStripeTypeFromString(entity.compoundId?.entityType!!)
        val entityTypeLabel = itemView.findViewById<TextView>(R.id.entity_type)
        val entityTypeIcon = itemView.findViewById<ImageView>(R.id.entity_type_img)
        val title = itemView.findViewById<TextView>(R.id.title)
        val duration = itemView.findViewById<TextView>(R.id.content_duration)

        val name = entityType.labelName

        entityTypeLabel.text = ViewUtils.formatLabelName(name)
        title.text = entity.title
        // A null duration is treated as 0.
        duration.text =  formatDuration(itemView.context, entityType, entity.duration?.toInt()?: 0)
        // first throws if no SlugType has this entity type, so every StripeType shown here needs a
        // matching SlugType.
        entityTypeIcon.setImageDrawable(SlugType.values().first { it.type == entityType }.let {
            ContextCompat.getDrawable(itemView.context, it.icon)
        })
    }

    fun bind(downloadable: GroupEntityDownloadable) {
        // The flag is true when the Wi-Fi-only preference is set and isWifi() returns false or
        // null.
        val isWifiOnlyAndNotConnectedErrorShouldBeDisplayed = PreferencesHelper.isWifiOnly && NetworkMonitor.isWifi() != true

        bindEntityInfo(downloadable.entity)
        bindProgressBanner(downloadable, isWifiOnlyAndNotConnectedErrorShouldBeDisplayed)
        bindActions(downloadable)

        itemView.findViewById<MaterialCardView>(R.id.card_layout).setOnClickListener {
            EntityDetailsLauncher(itemView.context, listener = null).showDetails(downloadable.entity)
        }
    }
}
