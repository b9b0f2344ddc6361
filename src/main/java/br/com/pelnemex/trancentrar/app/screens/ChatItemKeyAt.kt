/*
 * Maps an index to its item in items, then returns that item's key.
 */
package br.com.pelnemex.trancentrar.app.screens

internal class ChatItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = key(items[(index as Number).toInt()])
}
