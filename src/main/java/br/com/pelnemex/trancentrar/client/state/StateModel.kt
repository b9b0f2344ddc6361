package br.com.pelnemex.trancentrar.client.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Base dos models.
 *
 * Um model guarda o estado em um [MutableStateFlow] e o expõe como um
 * [StateFlow] somente leitura, para que os componentes observem as mudanças.
 */
abstract class StateModel<S>(
  initial: S,
  protected val scope: CoroutineScope
) {
  private val mutableState = MutableStateFlow(initial)

  val state: StateFlow<S> = mutableState.asStateFlow()

  /**
   * This is only a snapshot, so derive new state inside update instead.
   */
  protected val current: S get() = mutableState.value

  protected fun update(transform: (S) -> S) {
    // Repete até aplicar a transformação sem que o estado tenha mudado no meio
    while (true) {
      val value = mutableState.value
      // The transform can run several times under contention, so it must be free of side effects.
      if (mutableState.compareAndSet(value, transform(value))) return
    }
  }
}
