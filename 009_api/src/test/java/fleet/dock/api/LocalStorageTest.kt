/*
 * Checks that a string stored through putString on an in-memory LocalStorage reads back unchanged,
 * non-ASCII characters included, and that an unknown key reads as null.
 */
package fleet.dock.api

import java.nio.ByteBuffer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class LocalStorageTest {
  private val storage = object : LocalStorage {
    val bytes = mutableMapOf<LocalStorageKey, ByteArray>()
    override fun get(key: LocalStorageKey): ByteBuffer? = bytes[key]?.let { ByteBuffer.wrap(it) }
    override fun put(key: LocalStorageKey, value: ByteBuffer) {
      // Copies only the buffer's remaining bytes, and reading them advances the given buffer's
      // position.
      bytes[key] = ByteArray(value.remaining()).also { value.get(it) }
    }
  }

  @Test
  fun `a string put is read back as UTF-8`() {
    val key = LocalStorageKey("greeting")
    storage.putString(key, "grüße, 世界")
    assertEquals("grüße, 世界", storage.getString(key))
    assertNull(storage.getString(LocalStorageKey("missing")))
  }
}
