package br.com.pelnemex.trancentrar

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import br.com.pelnemex.trancentrar.app.TrancentrarApp
import br.com.pelnemex.trancentrar.app.createTrancentrarApi
import br.com.pelnemex.trancentrar.client.api.TrancentrarApi

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Edge-to-edge is set up before super.onCreate and before any content is drawn.
    enableEdgeToEdge()
    super.onCreate(savedInstanceState)
    // onCreate runs again on every recreation, such as rotation. The TrancentrarApi is kept in a
    // ViewModel, which outlives recreations, so each run reuses the first one and its HTTP client.
    val api = ViewModelProvider(this, viewModelFactory {
      initializer { ApiHolder(createTrancentrarApi(applicationContext, BuildConfig.API_BASE_URL)) }
    })[ApiHolder::class.java].api
    setContent { TrancentrarApp(api) }
  }
}

/**
 * The activity's TrancentrarApi across recreations. Its client is not closed when the activity
 * finishes: the app-wide image loader set up in TrancentrarApp keeps using the first one.
 */
internal class ApiHolder(val api: TrancentrarApi) : ViewModel()
