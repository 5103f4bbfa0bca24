package com.obsatec.android.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows a web page inside the app (TV has no browser of its own): a WebView filling the screen.
 */
class WebViewActivity : AppActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        intent.getStringExtra(EXTRA_TITLE)?.let { title = it }

        val webView = WebView(this)
        // Links open in this view, not in another app.
        webView.webViewClient = WebViewClient()
        setContentView(webView)

        intent.getStringExtra(EXTRA_URL)?.let { webView.loadUrl(it) }
    }

    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"

        @JvmStatic
        @JvmOverloads
        fun show(context: Context?, url: String, title: String? = null) {
            context ?: return
            val intent = Intent(context, WebViewActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, title)
            context.startActivity(intent)
        }
    }
}
