package com.lanvaria.tornv2301860.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.lanvaria.tornv2301860.databinding.ActivityTemporarryBrowserBinding

/**
 * Shows one web page (registration, password reset) outside the app's tabs, with a button under it
 * that closes the page and goes back to the login. The page comes in the "URL_KEY" extra or from a
 * subclass through [initView]; "BTN_NAME" replaces the button's label.
 */
open class TemporaryBrowserActivity : AppCompatActivity() {
    companion object {
        const val URL_KEY = "URL_KEY"
        const val BTN_NAME = "BTN_NAME"
    }

    protected lateinit var binding: ActivityTemporarryBrowserBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTemporarryBrowserBinding.inflate(layoutInflater)
        setContentView(binding.root)

        intent.getStringExtra(BTN_NAME)?.let { binding.goToLogin.text = it }
        binding.goToLogin.setOnClickListener { finish() }

        intent.getStringExtra(URL_KEY)?.let { initView(it) }
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun initView(url: String) {
        val webView = binding.createAccountWebview
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        webView.loadUrl(url)
    }
}
