package br.com.pelnemex.trancentrar

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import br.com.pelnemex.trancentrar.app.TrancentrarApp
import br.com.pelnemex.trancentrar.app.createTrancentrarApi

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Edge-to-edge is set up before super.onCreate and before any content is drawn.
    enableEdgeToEdge()
    super.onCreate(savedInstanceState)
    // onCreate runs again on every recreation, such as rotation, so each run builds a new
    // TrancentrarApi.
    val api = createTrancentrarApi(applicationContext, BuildConfig.API_BASE_URL)
    setContent { TrancentrarApp(api) }
  }
}
