/*
 * Two flag styles to choose from: stripes or a gradient.
 */
package br.com.pelnemex.trancentrar.app.theme

enum class FlagStyle { STRIPES, GRADIENT }
