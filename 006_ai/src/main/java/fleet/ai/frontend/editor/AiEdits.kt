package fleet.ai.frontend.editor

import andel.undo.UndoGroupKey
import fleet.util.UID

/** The undo group of one AI edit of an editor; the group "test" draws no highlights. */
class AiUndoGroupKey(val uid: UID) : UndoGroupKey(uid.id)

/** A failed apply: [message] for the user, [debug] for the log. */
class ApplyException(message: String, val debug: String) : Exception(message)
