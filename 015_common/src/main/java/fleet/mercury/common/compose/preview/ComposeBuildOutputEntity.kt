/*
 * Defines a durable database entity for compose build output, with one required boolean flag named
 * isReadyForListening, and exposes that flag as a delegated read-only property.
 */
package fleet.mercury.common.compose.preview

import com.jetbrains.rhizomedb.EID
import fleet.common.run.api.output.EntityWithOutput
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.serializer

data class ComposeBuildOutputEntity(override val eid: EID) : EntityWithOutput {

  companion object : DurableEntityType<ComposeBuildOutputEntity>(ComposeBuildOutputEntity::class, ::ComposeBuildOutputEntity) {
    /**
     * Required attribute, so every stored entity of this type must carry a value for it.
     */
    val IsReadyForListeningAttr: Required<Boolean> = requiredValue("isReadyForListening", Boolean.serializer())
  }

  val isReadyForListening: Boolean by IsReadyForListeningAttr
}
