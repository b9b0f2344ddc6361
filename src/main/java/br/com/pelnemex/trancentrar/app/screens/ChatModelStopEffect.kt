/*
 * Lifecycle effect result that stops the chat model when the lifecycle stops or the effect is
 * disposed.
 */
package br.com.pelnemex.trancentrar.app.screens

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult
import br.com.pelnemex.trancentrar.client.state.ChatModel

internal class ChatModelStopEffect(
    private val scope: LifecycleStartStopEffectScope,
    private val model: ChatModel,
) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        model.stop()
    }
}
