/*
 * Keeps Portuguese dialog texts as composable lambdas, each created once with the object and
 * returned as the same instance on every read.
 */
package br.com.pelnemex.trancentrar.app.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsDialogsKt {
  @JvmField
  val sendReportButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Enviar denúncia")
  }

  @JvmField
  val cancelReportButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancelar")
  }

  /**
   * Unlike the other fields it takes no RowScope receiver, so it fits a plain composable slot
   * rather than button content.
   */
  @JvmField
  val detailsPlaceholder: @Composable () -> Unit = {
    Text(text = "Detalhes (opcional)")
  }

  @JvmField
  val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancelar")
  }

  @JvmField
  val closeButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Fechar")
  }
}
