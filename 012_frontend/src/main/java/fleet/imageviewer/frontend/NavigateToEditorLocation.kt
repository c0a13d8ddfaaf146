/*
 * A navigation that moves the editor view to one fixed editor location. EditorNavigationResolver
 * builds it once the file address has matched.
 */
package fleet.imageviewer.frontend

import fleet.frontend.navigation.EditorLocation
import fleet.frontend.navigation.Navigation
import fleet.frontend.navigation.ViewEntity
import kotlinx.coroutines.CoroutineScope

internal class NavigateToEditorLocation(private val editorView: ViewEntity<EditorLocation>,
                                        private val editorLocation: EditorLocation) : Navigation {
  override suspend fun CoroutineScope.navigate() {
    // The navigator factory may return no navigator for this location, and then navigation does
    // nothing.
    editorView.navigatorFactory.f(editorLocation)?.run { navigate() }
  }
}
