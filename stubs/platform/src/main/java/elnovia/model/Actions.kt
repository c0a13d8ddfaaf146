// Stand-in for the host's actions: actions registered by id, bound to triggers, performed on a context.
package elnovia.model

import java.util.concurrent.ConcurrentHashMap

/** An action's id; it also triggers the action. */
data class ActionId(override val id: String) : Trigger(id) {
  override fun toString(): String = id
}

open class Trigger(open val id: String) {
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
  val identifier: String get() = name
  override fun toString(): String = name
}

/** What an action is performed on: the data of the place it runs in (editor, window, ...). */
class ActionContext(private val data: Map<DataKey<*>, Any?>) {
  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(key: DataKey<T>): T? = data[key] as T?

  fun has(key: DataKey<*>): Boolean = data[key] != null

  /** This context with [key] set to [value]. */
  fun <T> put(key: DataKey<T>, value: T): ActionContext = ActionContext(data + (key to value))

  fun meetsRequirements(requirements: List<DataKey<*>>): Boolean = requirements.all { has(it) }

  companion object {
    /** The context of the action being presented or performed on this thread. */
    internal val current = ThreadLocal<ActionContext?>()
  }
}

/** Data an action asks of its context; its value is read in the action's presenter and callback. */
class Requirement<T>(val key: DataKey<T>, val isRequired: Boolean) {
  @Suppress("UNCHECKED_CAST")
  val value: T get() = ActionContext.current.get()?.get(key) as T
}

class PerformScope(val actionContext: ActionContext, val coroutineScope: kotlinx.coroutines.CoroutineScope = kotlinx.coroutines.GlobalScope) : elnovia.ClosureContext {
  @Suppress("UNCHECKED_CAST")
  fun <T> getValue(requirement: Requirement<T>): T = actionContext[requirement.key] as T

  /** Performs the registered actions bound to the trigger on this context. */
  fun performAction(trigger: Trigger) {
    actionContext.performAction(trigger)
  }
}

/** Decides, on a context, how an action is shown and what it does there. */
class PresenterScope(val actionContext: ActionContext) {
  var name: String? = null
  var icon: Any? = null
  internal var callback: (PerformScope.() -> Unit)? = null

  @Suppress("UNCHECKED_CAST")
  fun <T> getValue(requirement: Requirement<T>): T = actionContext[requirement.key] as T

  fun <T> read(cell: elnovia.StateCell<T>): T = cell.read()

  /** What performing the action does here; without one, the action is not available here. */
  fun callback(body: PerformScope.() -> Unit) {
    callback = body
  }
}

/** Performs an action on a context; false when the context lacks what the action needs. */
class Presenter(val perform: PerformScope.() -> Boolean)

class ActionBuilder(val id: ActionId, var name: String) {
  val requirements = mutableListOf<DataKey<*>>()
  val optionalData = mutableListOf<DataKey<*>>()
  val triggers = mutableListOf<Trigger>()
  val aliases = mutableListOf<String>()
  val flags = mutableSetOf<String>()

  fun <T> required(key: DataKey<T>): Requirement<T> {
    requirements += key
    return Requirement(key, true)
  }

  fun <T> optional(key: DataKey<T>): Requirement<T?> {
    optionalData += key
    @Suppress("UNCHECKED_CAST")
    return Requirement(key, false) as Requirement<T?>
  }

  fun shortcut(vararg trigger: Trigger) {
    triggers += trigger
  }

  fun nameAliases(vararg names: String) {
    aliases += names
  }

  fun callback(body: PerformScope.() -> Unit): Presenter = Presenter { body(); true }

  /** A presenter decided on each context: it runs the callback that [body] sets there, if any. */
  fun dynamic(body: PresenterScope.() -> Unit): Presenter = Presenter {
    val scope = PresenterScope(actionContext)
    scope.body()
    scope.callback?.let { it(this); true } ?: false
  }
}

class Action(val id: ActionId, val name: String, val triggers: List<Trigger>, val aliases: List<String>, val presenter: Presenter, val requirements: List<DataKey<*>> = emptyList()) {
  val identifier: ActionId get() = id
  val defaultPresentation: ActionPresentation get() = ActionPresentation(name)

  /** How the action shows on the context; null when it can't run there. */
  fun presentation(context: ActionContext): ActionPresentation? = defaultPresentation.takeIf { context.meetsRequirements(requirements) }
  override fun toString(): String = "$id ($name)" + if (triggers.isEmpty()) "" else " on ${triggers.joinToString()}"
}

fun buildAction(id: ActionId, name: String, body: ActionBuilder.() -> Presenter): Action {
  val builder = ActionBuilder(id, name)
  val presenter = builder.body()
  return Action(id, builder.name, builder.triggers.toList(), builder.aliases.toList(), presenter, builder.requirements.toList())
}

/** Every registered action. */

object Actions {
  private val byId = ConcurrentHashMap<ActionId, Action>()

  init {
    // The host's own actions.
    register(fleet.frontend.ui.gotoPanel.gotoActionPanelAction())
  }

  fun register(action: Action) {
    byId[action.id] = action
  }

  operator fun get(id: ActionId): Action? = byId[id]

  fun all(): List<Action> = byId.values.sortedBy { it.id.id }

  fun byTrigger(trigger: Trigger, actions: Collection<Action> = byId.values): List<Action> = actions.filter { trigger in it.triggers || trigger == it.id }
}

fun ActionContext.perform(action: Action): Boolean {
  if (action.requirements.any { !has(it) }) return false
  val previous = ActionContext.current.get()
  ActionContext.current.set(this)
  try {
    return action.presenter.perform(PerformScope(this))
  }
  finally {
    ActionContext.current.set(previous)
  }
}

/** Performs [action] here. */
fun ActionContext.performAction(action: Action): Boolean = perform(action)

/** Performs the first action bound to the trigger that can run here: the context actions of the components it is in first, then the registered ones. */
fun ActionContext.performAction(trigger: Trigger): Boolean =
  (Actions.byTrigger(trigger, this[CommonDataKeys.contextActions].orEmpty()) + Actions.byTrigger(trigger)).any { perform(it) }

data class ActionPresentation(val name: String)

/** Who owns the actions of a part of the UI. */
data class ActionOwnerId(val id: String)

/** Data keys most actions read. */
object CommonDataKeys {
  val typedText = DataKey<String>("elnovia.model/typed-text")
  val windowManagerActionDataKey = DataKey<elnovia.windowManagement.extensions.WindowManager>("windowManager")
  val traversableFocusTargets = DataKey<List<Any>>("traversableFocusTargets")
  val contextActions = DataKey<List<Action>>("contextActions")
}

/** The host's own actions. */
object FleetActionIds {
  class Id(val id: ActionId)

  val OpenSettings = Id(ActionId("settings.open"))
  val ShowGotoActionPanel = Id(ActionId("goto.action-panel"))
  val ReopenClosedTab = Id(ActionId("tab.reopen-closed"))
  val EditSettingsFile = Id(ActionId("settings.edit-file"))
  val ToggleSmartMode = Id(ActionId("smart-mode.toggle"))
}

@JvmName("performActionOn")
fun performAction(context: ActionContext, trigger: Trigger): Boolean = context.performAction(trigger)

/** Whether the context has the data that the requirements need. */
fun ActionContext.meetsRequirements(requirements: List<DataKey<*>>): Boolean = requirements.all { has(it) }

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun Action.presentation(context: ActionContext): ActionPresentation? = presentation(context)
