/*
 * Holds fixed Portuguese text lambdas for sign-up form labels and buttons, built once when the
 * object loads, so every use shares the same instances.
 */
package br.com.pelnemex.trancentrar.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsSignUpScreenKt {
  internal val emailLabel: @Composable () -> Unit = { Text("Email") }

  internal val passwordLabel: @Composable () -> Unit = { Text("Senha (mínimo 10 caracteres)") }

  internal val repeatPasswordLabel: @Composable () -> Unit = { Text("Repita a senha") }

  /**
   * The RowScope receiver matches the content slot of Material3 buttons, so these lambdas fit
   * there but not into plain label slots.
   */
  internal val yesButtonLabel: @Composable RowScope.() -> Unit = { Text("Sim") }

  internal val noButtonLabel: @Composable RowScope.() -> Unit = { Text("Não") }

  internal val backButtonLabel: @Composable RowScope.() -> Unit = { Text("Voltar") }

  /**
   * Hint text showing the expected day/month/year input pattern.
   */
  internal val birthDateLabel: @Composable () -> Unit = { Text("DD/MM/AAAA") }

  internal val readTermsButtonLabel: @Composable RowScope.() -> Unit = { Text("Ler os termos") }
}
