// Stand-in for a rating-dialog library (served nowhere): counts the app's launches and, once they
// reach the threshold u(), asks for a rating of one to five labelled stars and an optional comment.
package e.e.a

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

class a private constructor() {
    private var submit = ""
    private var cancel = ""
    private var later = ""
    private var labels = listOf<String>()
    private var title = ""
    private var description = ""
    private var commentHint = ""
    private var launchesUntilPrompt = 1
    private var activity: Activity? = null
    private var listener: e.e.a.j.b? = null

    fun r(text: String) = apply { submit = text }
    fun m(text: String) = apply { cancel = text }
    fun n(text: String) = apply { later = text }
    fun p(starLabels: List<String>) = apply { labels = starLabels }
    fun w(text: String) = apply { title = text }
    fun h(text: String) = apply { description = text }
    fun k(text: String) = apply { commentHint = text }
    fun u(launches: Int) = apply { launchesUntilPrompt = launches }

    // Looks and thresholds of the original library that this stand-in does not use.
    fun f(value: Boolean) = this
    fun c(value: Boolean) = this
    fun d(value: Boolean) = this
    fun t(color: Int) = this
    fun o(color: Int) = this
    fun x(color: Int) = this
    fun i(color: Int) = this
    fun g(color: Int) = this
    fun e(color: Int) = this
    fun j(color: Int) = this
    fun l(color: Int) = this
    fun b(value: Int) = this
    fun q(value: Int) = this
    fun s(value: Int) = this

    // Binds the activity, which is the listener.
    fun <T> a(owner: T): a where T : Activity, T : e.e.a.j.b = apply {
        activity = owner
        listener = owner
    }

    private val preferences get() = activity!!.getSharedPreferences("rating_dialog", Activity.MODE_PRIVATE)

    // Counts a launch.
    fun e() = preferences.edit().putInt("launches", preferences.getInt("launches", 0) + 1).apply()

    // Shows the dialog once the counted launches reach the threshold; once shown, it waits for as
    // many launches again.
    fun i() {
        val context = activity ?: return
        if (preferences.getInt("launches", 0) < launchesUntilPrompt) return
        preferences.edit().putInt("launches", 0).apply()
        val label = TextView(context)
        val stars = RatingBar(context).apply {
            numStars = 5
            stepSize = 1f
            setOnRatingBarChangeListener { _, rating, _ -> label.text = labels.getOrNull(rating.toInt() - 1) }
        }
        val comment = EditText(context).apply { hint = commentHint }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = description })
            addView(stars, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(label)
            addView(comment)
        }
        AlertDialog.Builder(context).setTitle(title).setView(content)
            .setPositiveButton(submit) { _, _ ->
                val rate = stars.rating.toInt()
                if (comment.text.isBlank()) listener?.c(rate) else listener?.k(rate, comment.text.toString())
            }
            .setNegativeButton(cancel) { _, _ -> listener?.g() }
            .setNeutralButton(later) { _, _ -> listener?.i() }
            .show()
    }

    companion object {
        fun a_2() = a()
    }
}
