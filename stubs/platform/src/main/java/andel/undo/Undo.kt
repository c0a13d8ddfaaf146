// Stand-in for the host's undo: edits of one group key undo together.
package andel.undo

/** Names a group of edits that undo as one. */
open class UndoGroupKey(val groupId: String)

/** Where an editor command runs: its edits join the command's undo group. */
class UndoScope(val key: UndoGroupKey?)
