// Stand-in for the host's actions: actions registered by id, bound to triggers, performed on a context.
package elnovia.model

import java.util.concurrent.ConcurrentHashMap

data class ActionId(val id: String) {
  override fun toString(): String = id
}

open class Trigger(val id: String) {
  override fun toString(): String = id
}

object CommonTrigger {
  val ArrowLeft = Trigger("ArrowLeft")
  val ArrowRight = Trigger("ArrowRight")
  val Cancel = Trigger("Cancel")
  val Confirm = Trigger("Confirm")
  val DeleteWordBackward = Trigger("DeleteWordBackward")
  val DeleteWordForward = Trigger("DeleteWordForward")
  val ExpandSelection = Trigger("ExpandSelection")
  val ShrinkSelection = Trigger("ShrinkSelection")
  val SelectWord = Trigger("SelectWord")
  val FocusNext = Trigger("FocusNext")
  val FocusPrev = Trigger("FocusPrev")
  val NewFile = Trigger("NewFile")
  val SaveAll = Trigger("SaveAll")
  val SaveFile = Trigger("SaveFile")
}

class DataKey<T>(val name: String) {
  override fun toString(): String = name
}

/** What an action is performed on: the data of the place it runs in (editor, window, ...). */
class ActionContext(private val data: Map<DataKey<*>, Any?>) {
  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(key: DataKey<T>): T? = data[key] as T?
}

class PerformScope(val actionContext: ActionContext) : elnovia.ClosureContext

/** Performs an action on a context; false when the context lacks what the action needs. */
class Presenter(val perform: PerformScope.() -> Boolean)

class ActionBuilder(val id: ActionId, val name: String) {
  val requirements = mutableListOf<DataKey<*>>()
  val optionalData = mutableListOf<DataKey<*>>()
  val triggers = mutableListOf<Trigger>()
  val aliases = mutableListOf<String>()
  val flags = mutableSetOf<String>()

  fun required(key: DataKey<*>) {
    requirements += key
  }

  fun optional(key: DataKey<*>) {
    optionalData += key
  }

  fun shortcut(vararg trigger: Trigger) {
    triggers += trigger
  }

  fun nameAliases(vararg names: String) {
    aliases += names
  }

  fun callback(body: PerformScope.() -> Unit): Presenter = Presenter { body(); true }
}

class Action(val id: ActionId, val name: String, val triggers: List<Trigger>, val aliases: List<String>, val presenter: Presenter) {
  override fun toString(): String = "$id ($name)" + if (triggers.isEmpty()) "" else " on ${triggers.joinToString()}"
}

fun buildAction(id: ActionId, name: String, body: ActionBuilder.() -> Presenter): Action {
  val builder = ActionBuilder(id, name)
  val presenter = builder.body()
  return Action(id, name, builder.triggers.toList(), builder.aliases.toList(), presenter)
}

/** Every registered action. */

object Actions {
  private val byId = ConcurrentHashMap<ActionId, Action>()

  fun register(action: Action) {
    byId[action.id] = action
  }

  operator fun get(id: ActionId): Action? = byId[id]

  fun byTrigger(trigger: Trigger): List<Action> = byId.values.filter { trigger in it.triggers }
}

fun ActionContext.perform(action: Action): Boolean = action.presenter.perform(PerformScope(this))

/** Performs the first registered action bound to the trigger that can run here. */
fun ActionContext.performAction(trigger: Trigger): Boolean = Actions.byTrigger(trigger).any { perform(it) }
