/*
 * Shows a post caption in a bottom sheet with two copy buttons. One puts the whole caption on the
 * clipboard; the other extracts its hashtags and copies them joined by spaces. Both buttons show
 * the same toast on success and silently ignore any exception.
 */
package com.galvolin.followersinsight.view.fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galvolin.followersinsight.R
import java.util.regex.Matcher
import java.util.regex.Pattern

class PostCaptionSheet : BottomSheetDialogFragment() {

    /**
     * Filled by newInstance as a plain field, not through the arguments Bundle. A null value skips
     * the hashtag copy entirely.
     */
    var caption: String? = "";

    companion object Factory {
        fun newInstance(caption: String): PostCaptionSheet {
            val sheet = PostCaptionSheet()
            sheet.caption = caption;
            return sheet
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.dialog_bottom_sheet_post_text, container, false)
        val txtCaption = view.findViewById<TextView>(R.id.txt_caption)

        txtCaption.text = caption

        view.findViewById<TextView>(R.id.btn_copy).setOnClickListener {
            // Any failure, such as requireContext() throwing when the sheet is detached, is
            // swallowed, and then no toast shows.
            try {
                val clipBoardManager: ClipboardManager =
                    requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Both buttons use the same clip label. The full caption is copied unchanged,
                // hashtags included.
                val clipData = ClipData.newPlainText("insta-downloader", caption)
                clipBoardManager.setPrimaryClip(clipData)
                Toast.makeText(
                    requireContext(),
                    getString(R.string.copy_clipboard_message),
                    Toast.LENGTH_LONG
                ).show()
            } catch (ex: Exception) {

            }
        }

        view.findViewById<TextView>(R.id.btn_copy_hash).setOnClickListener {
            try {

                // With a null caption the block is skipped, so nothing is copied and no toast
                // appears.
                caption?.apply {

                    val hashTags = ArrayList<String>()
                    // A hashtag keeps its Unicode letters, digits and underscores: "Hi #sun
                    // #sea_2!" gives "#sun #sea_2", and "#kahveçay" stays whole.
                    val hashTagMatcher: Matcher = Pattern.compile("(#[\\p{L}\\p{M}\\p{N}_]+)").matcher(this)

                    while (hashTagMatcher.find()) {
                        // group(1) equals the whole match because the pattern is one capturing
                        // group. Matches are kept in caption order, and duplicates are not
                        // removed.
                        hashTagMatcher.group(1)?.let { hashTag -> hashTags.add(hashTag) }
                    }

                    // A caption without hashtags leaves nothing to join, yet the clipboard is
                    // still set and the toast still shows.
                    val hashText = hashTags.joinToString(" ");

                    val clipBoardManager: ClipboardManager =
                        requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clipData = ClipData.newPlainText("insta-downloader", hashText)
                    clipBoardManager.setPrimaryClip(clipData)
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.copy_clipboard_message),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (ex: Exception) {

            }
        }

        return view;
    }

}
