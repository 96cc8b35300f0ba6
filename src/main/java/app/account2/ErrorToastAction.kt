package app.account2


class ErrorToastAction(val fragment: RegisterFragment) : () -> Unit {
    override operator fun invoke() {
        fragment.popBackStack(2)
    }
}
