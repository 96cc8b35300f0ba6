/*
 * Pops two entries off the register fragment's back stack when invoked.
 */
package app.account2


class BackToLoginAction(val fragment: RegisterFragment) : () -> Unit {
    override operator fun invoke() {
        fragment.popBackStack(2)
    }
}
