package ai.grazie.auth.product.model

import kotlinx.serialization.KSerializer

// Supplies the generated serializer of ProductFamily.
internal object ProductFamilySerializerProvider : () -> KSerializer<Any> {
  /**
   * The cast is unchecked, so this serializer only handles ProductFamily values.
   */
  @Suppress("UNCHECKED_CAST")
  override fun invoke(): KSerializer<Any> = ProductFamily.serializer() as KSerializer<Any>
}
