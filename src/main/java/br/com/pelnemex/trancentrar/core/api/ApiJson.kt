package br.com.pelnemex.trancentrar.core.api

import kotlinx.serialization.json.Json

/**
 * The wire format shared by the client and the server. Missing keys take the DTOs' declared
 * defaults, null values are written out (nullable keys without a default must be present), and
 * keys this side does not know are skipped.
 */
val apiJson: Json = Json { ignoreUnknownKeys = true }
