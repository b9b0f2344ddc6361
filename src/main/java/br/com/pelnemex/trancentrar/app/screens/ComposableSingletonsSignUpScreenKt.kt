package br.com.pelnemex.trancentrar.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each label lambda is created once in this object, so the sign-up screen reuses the same instance
 * on every composition.
 */
object ComposableSingletonsSignUpScreenKt {
  internal val lambda_994422541: @Composable() () -> Unit = { Text("Email") }

  internal val lambda_1215159396: @Composable() () -> Unit = { Text("Senha (mínimo 10 caracteres)") }

  internal val lambda_1332796165: @Composable() () -> Unit = { Text("Repita a senha") }

  /**
   * RowScope receiver lets these fill row-scoped content slots; the receiver-less lambdas fit
   * plain slots.
   */
  internal val lambda_1191661716: @Composable RowScope.() -> Unit = { Text("Sim") }

  internal val lambda_2100223509: @Composable RowScope.() -> Unit = { Text("Não") }

  internal val lambda_1488682467: @Composable RowScope.() -> Unit = { Text("Voltar") }

  internal val lambda_772739833: @Composable() () -> Unit = { Text("DD/MM/AAAA") }

  internal val lambda_1612630390: @Composable RowScope.() -> Unit = { Text("Ler os termos") }
}
