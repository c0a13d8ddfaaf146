package fleet.dock.api

import java.nio.ByteBuffer

@JvmInline
value class LocalStorageKey(val key: String)

/** The host's storage of values on this machine, kept across sessions. */
interface LocalStorage {
  fun get(key: LocalStorageKey): ByteBuffer?
  fun put(key: LocalStorageKey, value: ByteBuffer)
}
