package h5

/**
 * Implementers such as Lambda supply arity at construction.
 */
public interface FunctionBase<out R> : Function<R> {
    /**
     * The number of parameters the function defines.
     */
    public val arity: Int
}
