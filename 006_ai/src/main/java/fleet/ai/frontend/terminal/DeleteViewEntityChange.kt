/*
 * Wraps deletion of one view entity as a change function for a ChangeScope transaction.
 */
package fleet.ai.frontend.terminal

import com.jetbrains.rhizomedb.ChangeScope

import fleet.frontend.navigation.ViewEntity

private class DeleteViewEntityChange(private val viewEntity: ViewEntity<*>) : (ChangeScope) -> Unit {

  override fun invoke(change: ChangeScope) {
    change.delete(viewEntity)
  }
}
