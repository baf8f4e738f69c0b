/*
 * Creates a bare WebView in code, gives it a client that watches for main-frame failures, and
 * starts loading the policy address at once. Every outcome goes through a nullable listener, so
 * setListener must run before loading ends.
 */
package ru.zenrenix.taxophone.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import ru.zenrenix.taxophone.R

/**
 * Shows the privacy policy page, whose address is the string privacy_policy_url, and reports to
 * its listener how loading it went.
 */
class PrivacyPolicyFragment : Fragment() {

    /**
     * Null until setListener is called; the safe calls drop any outcome reported while it is null.
     */
    private var listener: PrivacyPolicyListener? = null

    fun setListener(listener: PrivacyPolicyListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val webView = WebView(inflater.context)
        webView.webViewClient = object : WebViewClient() {
            // The page finishes also after an error; only a page loaded without one is accepted.
            private var loadFailed = false

            override fun onPageFinished(view: WebView, url: String) {
                if (!loadFailed) {
                    listener?.showAcceptCheckBox()
                }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Failures of subresources such as images or scripts are ignored; only the main
                // page's failure counts.
                if (request.isForMainFrame) {
                    // Once set, the flag stays true for this client, so no later finished page on
                    // this view is accepted either.
                    loadFailed = true
                    listener?.showPrivacyPolicyLoadError()
                }
            }
        }
        webView.loadUrl(getString(R.string.privacy_policy_url))
        return webView
    }

    /**
     * Two outcomes: showAcceptCheckBox when a page finishes without a main-frame error, and
     * showPrivacyPolicyLoadError when the main frame fails.
     */
    interface PrivacyPolicyListener {
        fun showAcceptCheckBox()
        fun showPrivacyPolicyLoadError()
    }
}
