package fleet.ai.frontend.view

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists

import fleet.common.document.DocumentEntity
import fleet.common.document.getEditors
import fleet.frontend.editor.createEditor
import fleet.frontend.user.currentUser

// Opens an editor on the snippet document unless the current user already has one.
private class CreateEditorIfAbsent(private val document: DocumentEntity) : (ChangeScope)->Unit {
  override fun invoke(changeScope: ChangeScope) {
    // Skip when the document entity no longer exists, so no editor is created for a removed
    // snippet.
    if (document.exists()) {
      // Only the current user's editors count; this keeps repeated runs from adding a second
      // editor for that user.
      val noEditorForUser = document.getEditors().none {
        it.user == currentUser()
      }
      if (noEditorForUser) {
        changeScope.createEditor(document, emptyList())
      }
    }
  }
}
