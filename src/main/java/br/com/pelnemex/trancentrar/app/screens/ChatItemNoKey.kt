/*
 * A function that ignores its argument and always returns null.
 */
package br.com.pelnemex.trancentrar.app.screens

internal object ChatItemNoKey : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
