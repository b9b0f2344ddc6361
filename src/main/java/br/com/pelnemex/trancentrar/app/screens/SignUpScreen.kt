/*
 * Runs a multi-step sign-up form whose current step and field values all live in a SignUpModel.
 * SignUpScreen builds that model once and passes it to SignUpContent. SignUpContent collects the
 * model's state and switches on its step. It feeds plain values into each step's widgets and
 * routes every edit or button press back to a model method, so the widgets keep no copy of the
 * form data. The one exception is the terms dialog flag, which BirthDateStep keeps locally. The
 * system back gesture either leaves the flow or asks the model to step back, depending on the
 * current step.
 */
package br.com.pelnemex.trancentrar.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import br.com.pelnemex.trancentrar.app.components.BackHandlerCompat
import br.com.pelnemex.trancentrar.app.components.ContentCard
import br.com.pelnemex.trancentrar.app.components.ErrorText
import br.com.pelnemex.trancentrar.app.components.FormColumn
import br.com.pelnemex.trancentrar.app.components.PrimaryButton
import br.com.pelnemex.trancentrar.app.components.SecondaryButton
import br.com.pelnemex.trancentrar.app.components.TERMS_TEXT
import br.com.pelnemex.trancentrar.app.components.TextDialog
import br.com.pelnemex.trancentrar.app.components.Title
import br.com.pelnemex.trancentrar.client.api.TrancentrarApi
import br.com.pelnemex.trancentrar.client.state.SignUpModel
import br.com.pelnemex.trancentrar.client.state.SignUpStep
import br.com.pelnemex.trancentrar.core.api.AuthResponse

import kotlin.time.Clock
import kotlinx.datetime.TimeZone

/**
 * Full multi-step sign-up flow. One screen, in-place steps (question / birth
 * date + terms / credentials). Logic: [SignUpModel].
 */
@Composable
fun SignUpScreen(
  api: TrancentrarApi,
  onAuthenticated: (AuthResponse) -> Unit,
  onCancel: () -> Unit,
) {
  // This scope is cancelled when SignUpScreen leaves composition, so any work the model launches
  // in it ends with the screen.
  val scope = rememberCoroutineScope()
  // remember has no keys, so one model is kept across recompositions and its state survives them.
  // It holds the api and onAuthenticated values from the first composition.
  val model = remember { SignUpModel(api, Clock.System, TimeZone.currentSystemDefault(), scope, onAuthenticated) }
  SignUpContent(model, onCancel)
}

// ---------------------------------------------------------------------------
// Presentational content, driven by the model's state.
// ---------------------------------------------------------------------------

@Composable
fun SignUpContent(model: SignUpModel, onCancel: () -> Unit) {
  // Each new value emitted by model.state triggers a recomposition, and the when below then
  // renders the matching step.
  val state by model.state.collectAsState()
  // Android back: from the first step it leaves sign-up; later steps go back one step.
  BackHandlerCompat {
    if (state.step == SignUpStep.QUESTION) onCancel() else model.back()
  }

  FormColumn {
    when (state.step) {
      // The Sim and Não buttons call model.answer with true and false respectively.
      SignUpStep.QUESTION -> QuestionStep(model.question, model::answer, onCancel)
      // The only button here is onCancel. Because the step is not QUESTION, the back handler calls
      // model.back() instead.
      SignUpStep.REJECTED ->
        ContentCard {
          Title("Este espaço é só para pessoas trans")
          Text(model.rejection, style = MaterialTheme.typography.bodyLarge)
          SecondaryButton("Voltar", onCancel)
        }
      // BirthDateStep gets only values and callbacks, never the model itself, so it can be reused
      // or previewed with any state.
      SignUpStep.BIRTH_DATE ->
        BirthDateStep(
          birthDateDigits = state.birthDateDigits,
          acceptedTerms = state.acceptedTerms,
          error = state.error,
          onBirthDateDigits = model::setBirthDateDigits,
          onAcceptedTerms = model::setAcceptedTerms,
          onContinue = model::confirmBirthDate,
          onBack = model::back,
        )
      SignUpStep.CREDENTIALS ->
        ContentCard {
          Title("Crie seu acesso")
          // fieldErrors is keyed by field name. isError and supportingText read the same key, so
          // an entry under "email" both outlines the field in red and shows its message. A missing
          // key yields null and no supporting text.
          OutlinedTextField(
            value = state.email,
            onValueChange = model::setEmail,
            label = { Text("Email") },
            isError = "email" in state.fieldErrors,
            supportingText = state.fieldErrors["email"]?.let { { Text(it) } },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
          )
          OutlinedTextField(
            value = state.password,
            onValueChange = model::setPassword,
            label = { Text("Senha (mín. 10 caracteres)") },
            isError = "password" in state.fieldErrors,
            supportingText = state.fieldErrors["password"]?.let { { Text(it) } },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
          )
          OutlinedTextField(
            value = state.passwordConfirmation,
            onValueChange = model::setPasswordConfirmation,
            label = { Text("Confirme a senha") },
            isError = "passwordConfirmation" in state.fieldErrors,
            supportingText = state.fieldErrors["passwordConfirmation"]?.let { { Text(it) } },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
          )
          // This is the form-wide error, separate from the per-field messages in fieldErrors.
          ErrorText(state.error)
          // While state.submitting is true the button is shown as busy.
          PrimaryButton("Criar conta", model::submit, busy = state.submitting)
          SecondaryButton("Voltar", model::back)
        }
    }
  }
}

@Composable
private fun QuestionStep(
  question: String,
  onAnswer: (Boolean) -> Unit,
  onCancel: () -> Unit,
) {
  ContentCard {
    // The test tag lets UI tests find the question text without matching its wording.
    Text(
      question,
      fontWeight = FontWeight.Bold,
      textAlign = TextAlign.Center,
      style = MaterialTheme.typography.headlineMedium,
      modifier = Modifier.fillMaxWidth().testTag("eligibility-question"),
    )
    Text(
      "O Trancentrar é um espaço exclusivo para pessoas trans: mulheres trans, " +
        "homens trans, travestis, pessoas não-binárias e todas as identidades trans.",
      textAlign = TextAlign.Center,
      style = MaterialTheme.typography.bodyMedium,
      modifier = Modifier.fillMaxWidth(),
    )
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      // The two buttons each take weight 1f, so they split the row's width equally, with the 12.dp
      // gap between them.
      Button(
        onClick = { onAnswer(true) },
        modifier = Modifier.weight(1f),
      ) { Text("Sim") }
      Button(
        onClick = { onAnswer(false) },
        modifier = Modifier.weight(1f),
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary),
      ) { Text("Não") }
    }
    // "Já tenho conta" reuses onCancel, so it leaves the flow exactly as the back gesture does on
    // this step.
    TextButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) {
      Text("Já tenho conta")
    }
  }
}

@Composable
private fun BirthDateStep(
  birthDateDigits: String,
  acceptedTerms: Boolean,
  error: String?,
  onBirthDateDigits: (String) -> Unit,
  onAcceptedTerms: (Boolean) -> Unit,
  onContinue: () -> Unit,
  onBack: () -> Unit,
) {
  // The dialog flag lives here, not in the model. It resets to closed whenever this step leaves
  // composition, for example after Continuar or Voltar.
  var showTerms by remember { mutableStateOf(false) }

  ContentCard {
    Title("Data de nascimento")
    Text(
      "É preciso ter 18 anos ou mais. Sua data de nascimento nunca aparece para " +
        "outras pessoas; só sua idade.",
    )

    // The field's value is whatever onBirthDateDigits stored in the model. DateMaskTransformation
    // is a visual transformation, so it changes only how that value is drawn, not the stored
    // string.
    OutlinedTextField(
      value = birthDateDigits,
      onValueChange = onBirthDateDigits,
      label = { Text("DD/MM/AAAA") },
      visualTransformation = DateMaskTransformation,
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
      singleLine = true,
      modifier = Modifier.fillMaxWidth().testTag("birth-date"),
    )

    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start,
    ) {
      Checkbox(checked = acceptedTerms, onCheckedChange = onAcceptedTerms)
      // Tapping the sentence toggles the same flag as the checkbox by passing the negation of the
      // current acceptedTerms.
      Text(
        "Li e aceito os termos de uso e a política de privacidade, inclusive o " +
          "tratamento dos meus dados sensíveis.",
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.clickable { onAcceptedTerms(!acceptedTerms) },
      )
    }

    TextButton(onClick = { showTerms = true }) { Text("Ler os termos de uso") }

    ErrorText(error)

    // Continuar has no busy state. The model's confirmBirthDate decides whether to advance or to
    // set the error shown above.
    PrimaryButton("Continuar", onContinue)
    SecondaryButton("Voltar", onBack)
  }

  // The dialog is emitted outside ContentCard and is drawn over the screen until onDismiss clears
  // showTerms.
  if (showTerms) {
    TextDialog(
      title = "Termos de uso e privacidade",
      body = TERMS_TEXT,
      onDismiss = { showTerms = false },
    )
  }
}
