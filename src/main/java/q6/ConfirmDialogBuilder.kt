package q6

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.download.DownloadManager
import com.galmenia.cloudacademyapp.models.realm.helper.DataHelper
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.google.android.material.snackbar.Snackbar
import com.qa.application.R
import utils.getPrivateCacheRoot
import java.io.File
import premium.PremiumInfo

/**
 * Builds the app's confirmation dialogs, makes and removes the files of downloaded content, and
 * ends the session on logout.
 */
class ConfirmDialogBuilder private constructor() {

    /** A dialog with an optional icon and up to two buttons, each a label and its action. */
    fun createDialog(
        context: Context,
        title: String?,
        message: String?,
        icon: Int? = null,
        positiveButton: Pair<String, DialogInterface.OnClickListener>? = null,
        negativeButton: Pair<String, DialogInterface.OnClickListener>? = null,
        cancelable: Boolean = true
    ): AlertDialog = AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(cancelable)
        .apply {
            icon?.let { setIcon(it) }
            positiveButton?.let { setPositiveButton(it.first, it.second) }
            negativeButton?.let { setNegativeButton(it.first, it.second) }
        }
        .create()

    /** Asks whether to download over the mobile network now or to wait for Wi-Fi. */
    fun createCellularDownloadDialog(
        context: Context,
        onPositive: DialogInterface.OnClickListener,
        onNegative: DialogInterface.OnClickListener
    ): AlertDialog = createDialog(
        context,
        context.getString(R.string.cellular_dialog_title),
        context.getString(R.string.cellular_dialog_message),
        positiveButton = context.getString(R.string.cellular_dialog_download_now) to onPositive,
        negativeButton = context.getString(R.string.cellular_dialog_wait_wifi) to onNegative
    )

    /** Asks before deleting every download; on yes deletes them, says so on [view] and calls [onDeleted]. */
    fun buildDeleteAllDialog(context: Context, view: View, onDeleted: () -> Unit): AlertDialog = createDialog(
        context,
        context.getString(R.string.delete_all_title),
        context.getString(R.string.delete_all_message),
        positiveButton = context.getString(R.string.delete_all) to DialogInterface.OnClickListener { _, _ ->
            DownloadManager.deleteAllDownloads()
            Snackbar.make(view, R.string.downloads_removed, Snackbar.LENGTH_SHORT).show()
            onDeleted()
        },
        negativeButton = context.getString(android.R.string.cancel) to DialogInterface.OnClickListener { dlg, _ -> dlg.dismiss() }
    )

    /** Offers a subscription for premium content: subscribe runs [onSubscribe], the other button [onDecline]. */
    fun build(activity: Activity, info: PremiumInfo, onSubscribe: () -> Unit, onDecline: () -> Unit): AlertDialog = createDialog(
        activity,
        info.title ?: activity.getString(R.string.premium_title),
        info.message ?: activity.getString(R.string.premium_message),
        positiveButton = activity.getString(R.string.premium_subscribe) to DialogInterface.OnClickListener { _, _ -> onSubscribe() },
        negativeButton = activity.getString(R.string.premium_not_now) to DialogInterface.OnClickListener { _, _ -> onDecline() }
    )

    /**
     * Ends the session on this device after a logout: forgets the tokens, the signed-in user and
     * the web session, drops the cached answers and the local database, and opens the start screen.
     */
    fun onLogout(context: Context) {
        PreferencesHelper.token = null
        PreferencesHelper.refreshToken = null
        PreferencesHelper.setUserData(null)
        PreferencesHelper.resetCAUserSession()
        NetworkService.instance.cancelAllCache(true)
        DataHelper.getInstance().deleteAll()
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
    }

    /** Makes [path] an empty file, with its folders and the [root] folder, unless it exists. */
    fun ensureFile(path: String, root: String): File {
        File(root).mkdirs()
        val file = File(path)
        file.parentFile?.mkdirs()
        file.createNewFile()
        return file
    }

    /**
     * Deletes the file (or folder) at [path], then the folders left empty above it inside the
     * downloads folder, which itself stays.
     */
    fun removeFile(path: String, context: Context) {
        val root = getPrivateCacheRoot(context).canonicalFile
        var file: File? = File(path).canonicalFile
        file?.deleteRecursively()
        file = file?.parentFile
        while (file != null && file != root && file.startsWith(root) && file.list()?.isEmpty() == true) {
            file.delete()
            file = file.parentFile
        }
    }

    companion object {
        private val instance = ConfirmDialogBuilder()

        @JvmStatic
        fun getInstance() = instance
    }
}
