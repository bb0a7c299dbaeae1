/*
 * Shows the about screen: a toolbar with an up button and a fixed title and subtitle, plus a
 * WebView that loads the product page while a progress bar is visible.
 */
package com.velneren.tckl.ui

import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import com.velneren.tckl.R

class AboutTickleActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_tickle)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = "About Tickle"
            subtitle = "1.0.015-alpha (1)"
        }

        // On API 26 and above the progress bar is hidden only after the page finishes loading. On
        // older versions it is hidden at once, so no spinner appears while the page loads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById<WebView>(R.id.wv_about_tickle).webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    findViewById<ProgressBar>(R.id.wv_loading).visibility = View.GONE
                }
            }
        } else {
            findViewById<ProgressBar>(R.id.wv_loading).visibility = View.GONE
        }

        findViewById<WebView>(R.id.wv_about_tickle).loadUrl("https://www.product-info.example")
    }
}
