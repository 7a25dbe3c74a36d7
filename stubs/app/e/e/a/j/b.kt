// Stand-in for a rating-dialog library (served nowhere): the listener of the dialog's buttons.
package e.e.a.j

interface b {
    // submitted without a comment
    fun c(rate: Int)

    // submitted with a comment
    fun k(rate: Int, comment: String)

    // cancel
    fun g()

    // later
    fun i()
}
