/*
 * Opens a resource's PDF and shows each page as a bitmap in a pager. onCreate asks Fetch for the
 * downloads and picks a file. On an I/O thread it renders that stored file, or else the stream
 * from download(). show then fills pages, the list PageAdapter reads, on the main thread. The
 * render is held in loading until onDestroy.
 */
package com.galmenia.cloudacademyapp.util.kotlin.pdf

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.binding.PdfActivityBinding
import app.download.DownloadManager
import com.galmenia.cloudacademyapp.downloads.model.entity.ResourceDownloadable
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer
import com.tonyodev.fetch2.Status
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import logging.Logger
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.InputStream

/**
 * Shows the pages of a resource's PDF ("file_name", "entity_id", "resource_handle"), from its
 * finished download when there is one, else from the address the platform gives for the handle.
 * Gives RESULT_CANCELED when the file can't be opened.
 */
class PdfViewerActivity : AppCompatActivity() {
    private lateinit var binding: PdfActivityBinding
    /**
     * The pending render; onDestroy disposes it, so neither show nor finish runs after the screen
     * is gone.
     */
    private var loading: Disposable? = null
    /**
     * Empty until show adds the rendered pages, so the pager shows no page before that.
     */
    private val pages = mutableListOf<Bitmap>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PdfActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.pdfToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.pdfToolbar.setNavigationOnClickListener { finish() }
        title = intent.getStringExtra("file_name")
        binding.pageViewPager.adapter = PageAdapter()
        // PDFBox needs its resources loaded before PDDocument.load, which the render below calls.
        PDFBoxResourceLoader.init(applicationContext)
        // Entity id 42 gives ResourceDownloadable_42, matched against either a download's own tag
        // or its child tag.
        val tag = "${ResourceDownloadable::class.java.simpleName}_${intent.getStringExtra("entity_id")}"
        // Fetch hands its downloads to the main thread; the pages are read and drawn in the background.
        DownloadManager.fetchInstance.getDownloads { downloads ->
            val file = downloads.firstOrNull {
                // Only a completed download whose file is still on disk counts; otherwise file is
                // null and download() is used.
                it.status == Status.COMPLETED &&
                    (it.extras.map["downloadable_tag"] == tag || it.extras.map["downloadable_child_tag"] == tag)
            }?.file?.let(::File)?.takeIf { it.exists() }
            // Any exception from download or render, such as an HTTP error or an unreadable PDF,
            // ends the screen with RESULT_CANCELED.
            loading = Single.fromCallable { render(file?.inputStream() ?: download()) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ show(it) }, { Logger.d(it); setResult(Activity.RESULT_CANCELED); finish() })
        }
    }

    private fun download(): InputStream {
        // Blocks on the network, so it runs only inside the I/O-thread Single; render's use closes
        // the returned stream.
        val url = NetworkService.getInstance().resourcePermission(intent.getStringExtra("resource_handle")!!, true).blockingFirst().url!!
        val response = OkHttpClient().newCall(Request.Builder().url(url).build()).execute()
        if (!response.isSuccessful) throw IllegalStateException("${response.code} for $url")
        return response.body!!.byteStream()
    }

    /**
     * Every page is drawn into memory before any is shown; use closes the stream and the document
     * even when loading fails.
     */
    private fun render(input: InputStream): List<Bitmap> = input.use {
        PDDocument.load(it).use { document ->
            val renderer = PDFRenderer(document)
            (0 until document.numberOfPages).map { page -> renderer.renderImage(page) }
        }
    }

    private fun show(rendered: List<Bitmap>) {
        // Runs on the main thread once per render, so RESULT_OK is set only after the pages exist.
        pages.addAll(rendered)
        binding.pageViewPager.adapter?.notifyDataSetChanged()
        binding.baseProgressBar.visibility = View.GONE
        setResult(Activity.RESULT_OK)
    }

    override fun onDestroy() {
        loading?.dispose()
        super.onDestroy()
    }

    private inner class PageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            ImageView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // adjustViewBounds keeps each page's aspect ratio inside the full-size view.
                adjustViewBounds = true
            }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
            (holder.itemView as ImageView).setImageBitmap(pages[position])

        override fun getItemCount() = pages.size
    }
}
