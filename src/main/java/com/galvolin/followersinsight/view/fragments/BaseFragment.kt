package com.galvolin.followersinsight.view.fragments

import android.app.Dialog
import android.app.ProgressDialog
import android.view.View
import androidx.fragment.app.Fragment
import com.galvolin.followersinsight.R
import com.galvolin.followersinsight.view.activities.BaseActivity
import com.pritador.instalib.InstalibSDK

/**
 * A page of a pager. activate() and deactivate() are called when the page's download mode is
 * switched on and off.
 */
open class BaseFragment : Fragment() {

    val feedRepository get() = InstalibSDK.repository

    open fun activate() {}

    open fun deactivate() {}

    open fun isActive() = false

    open fun refresh() {}

    // Without a subscription the purchase dialog opens; after a purchase the download goes on.
    fun canDownload() = (requireActivity() as BaseActivity).canDownload {
        view?.findViewById<View>(R.id.btn_download)?.performClick()
    }

    @Suppress("DEPRECATION")
    fun createProgressDialog(): Dialog =
        ProgressDialog.show(requireContext(), null, getString(R.string.loading))
}
