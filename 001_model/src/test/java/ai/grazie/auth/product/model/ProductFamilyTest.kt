package ai.grazie.auth.product.model

import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals

class ProductFamilyTest {
  @Test
  fun `serializer provider writes and reads a product family`() {
    val serializer = ProductFamilySerializerProvider()
    val json = Json.encodeToString(serializer, ProductFamily.IDE)
    assertEquals("\"IDE\"", json)
    assertEquals(ProductFamily.IDE, Json.decodeFromString(serializer, json))
  }
}
