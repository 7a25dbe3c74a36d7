/*
 * A full-screen dialog that loads one of two legal pages into a WebView. newInstance puts the
 * choice in the arguments, so it survives recreation.
 */
package com.galvolin.followersinsight.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import com.galvolin.followersinsight.R

/**
 * The privacy policy (1) or the terms of use (2), shown from their web address.
 */
class LegalDocumentFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set in onCreate, before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(requireContext()).apply {
            val document = requireArguments().getInt("document")
            // Any value other than 1 loads the terms, so an unknown number still shows a page.
            loadUrl(getString(if (document == 1) R.string.privacy_url else R.string.terms_url))
        }

    companion object {
        fun newInstance(document: Int) = LegalDocumentFragment().apply {
            arguments = Bundle().apply { putInt("document", document) }
        }
    }
}
