package app.account2

import app.sign.popBackStack

class ErrorToastAction(val fragment: RegisterFragment) : () -> Unit {
    override operator fun invoke() {
        popBackStack(fragment, 2)
    }
}
