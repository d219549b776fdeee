package com.galmenia.cloudacademyapp.resources.viewer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.qa.application.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import logging.Logger

/** Shows a resource's page or file in a WebView, at the address the platform gives for its handle. */
open class ResourceWebViewerActivity : AppCompatActivity() {
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = intent.getStringExtra(EXTRA_TITLE)
        val webView = findViewById<WebView>(R.id.webview).apply {
            webViewClient = WebViewClient()
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
        }
        disposables.add(pageUrl().observeOn(AndroidSchedulers.mainThread()).subscribe({ webView.loadUrl(it) }, { Logger.d(it); finish() }))
    }

    /** The address of what this viewer shows. */
    protected open fun pageUrl(): Observable<String> =
        NetworkService.getInstance().resourcePermission(intent.getStringExtra(EXTRA_HANDLE)!!).map { it.url!! }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_HANDLE = "resource_handle"
        const val EXTRA_TITLE = "title"

        /** Opens the resource [resourceId] of [handle], titled [fileName]; [type] is its metadata type. */
        @Suppress("UNUSED_PARAMETER")
        @JvmStatic
        fun launch(handle: String, resourceId: String, fileName: String, type: String, activity: Activity) =
            activity.startActivity(Intent(activity, ResourceWebViewerActivity::class.java)
                .putExtra(EXTRA_HANDLE, handle).putExtra(EXTRA_TITLE, fileName))
    }
}
