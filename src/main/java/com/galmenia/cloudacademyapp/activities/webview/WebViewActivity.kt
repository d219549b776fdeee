/*
 * Shows a web page in a WebView with JavaScript on, under a toolbar. The address comes from
 * pageUrl(), which subclasses can override with an observable that produces it later. Each emitted
 * address is loaded. An error is logged and closes the screen. The subscription lives in a
 * CompositeDisposable that is cleared on destroy.
 */
package com.galmenia.cloudacademyapp.activities.webview

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.qa.application.R
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import logging.Logger

/** Shows a web page inside the app, under a toolbar with its title and an up arrow. */
open class WebViewActivity : AppCompatActivity() {
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = intent.getStringExtra(EXTRA_TITLE)
        val webView = findViewById<WebView>(R.id.webview).apply {
            // With a WebViewClient set, links load inside this view instead of being handed to
            // another app.
            webViewClient = WebViewClient()
            settings.javaScriptEnabled = true
        }
        disposables.add(pageUrl().subscribe({ webView.loadUrl(it) }, { Logger.d(it); finish() }))
    }

    /** The address of the page, on the main thread. */
    protected open fun pageUrl(): Observable<String> = Observable.just(intent.getStringExtra(EXTRA_URL)!!)

    override fun onDestroy() {
        // Clearing drops a pending address lookup so it cannot load into a destroyed WebView.
        disposables.clear()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow closes the screen; the item is still passed on to super.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"

        /** Opens [url] titled [title] over [activity]; does nothing without an activity. */
        @JvmStatic
        fun launchWithURL(url: String, title: String, activity: Activity?) {
            // With a null activity nothing is started.
            activity?.startActivity(
                Intent(activity, WebViewActivity::class.java).putExtra(EXTRA_URL, url).putExtra(EXTRA_TITLE, title)
            )
        }
    }
}
