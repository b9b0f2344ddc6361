/*
 * Maps an index to its item in items, then returns that item's content type.
 */
package br.com.pelnemex.trancentrar.app.screens

internal class ChatItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = contentType(items[(index as Number).toInt()])
}
