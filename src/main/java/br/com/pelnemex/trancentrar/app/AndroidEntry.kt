package br.com.pelnemex.trancentrar.app

import android.content.Context
import br.com.pelnemex.trancentrar.app.platform.SettingsTokenStorage
import br.com.pelnemex.trancentrar.client.api.TrancentrarApi
import com.russhwolf.settings.SharedPreferencesSettings
import io.ktor.client.engine.okhttp.OkHttp

// Android wiring: OkHttp engine + on-disk persistence for the session token.
fun createTrancentrarApi(context: Context, baseUrl: String): TrancentrarApi =
  TrancentrarApi(
    OkHttp.create(),
    baseUrl,
    SettingsTokenStorage(
      SharedPreferencesSettings(context.getSharedPreferences("trancentrar.session", Context.MODE_PRIVATE)),
    ),
  )
