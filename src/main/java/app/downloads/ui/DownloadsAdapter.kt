/*
 * Adapts a fixed list of grouped downloads to download_card views. It hands the same three
 * callbacks to every holder it creates, and binds each position by calling DownloadViewHolder.bind
 * on that list item.
 */
package app.downloads.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galmenia.cloudacademyapp.downloads.model.base.GroupEntityDownloadable
import com.qa.application.R

class DownloadsAdapter(
    private val downloads: List<GroupEntityDownloadable>,
    private val deleteCallback: ((Int, GroupEntityDownloadable) -> Unit)?,
    private val progressActionCallback: ((Int, GroupEntityDownloadable) -> Unit)?,
    private val retryCallback: ((Int, GroupEntityDownloadable) -> Unit)?,
    ) : RecyclerView.Adapter<DownloadViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.download_card, parent, false)

        return DownloadViewHolder(
            itemView = view,
            deleteCallback = deleteCallback,
            progressActionCallback = progressActionCallback,
            retryCallback = retryCallback)
    }

    override fun getItemCount(): Int {
        return downloads.size
    }

    override fun onBindViewHolder(holder: DownloadViewHolder, position: Int) {
        holder.bind(downloads[position])
    }
}
