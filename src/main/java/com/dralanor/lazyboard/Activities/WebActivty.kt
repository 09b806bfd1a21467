package com.dralanor.lazyboard.Activities

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/** Shows the web page of extra "url" under the title of extra "title". */
class WebActivty : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title")
        setContentView(WebView(this).apply { loadUrl(intent.getStringExtra("url") ?: "") })
    }
}
