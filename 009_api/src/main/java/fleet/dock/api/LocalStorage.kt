/*
 * Extensions that save strings to LocalStorage as UTF-8 bytes and decode them back.
 */
package fleet.dock.api

import fleet.tracing.span

import java.nio.ByteBuffer

fun LocalStorage.putString(key: LocalStorageKey, s : String) {
  put(key, ByteBuffer.wrap(s.encodeToByteArray()))
}

/**
 * A missing key yields null without opening the decode span.
 */
fun LocalStorage.getString(key: LocalStorageKey): String? = get(key)?.let { value ->
  span("localStorage.decode") {
    Charsets.UTF_8.decode(value).toString()
  }
}
