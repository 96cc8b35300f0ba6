/*
 * Serializable function base whose parameter count is fixed at construction.
 */
package h5

import java.io.Serializable

abstract class Lambda<R>(override val arity : Int) : FunctionBase<R>, Serializable{
    override fun toString(): String = n_2.a.a(this)
}
