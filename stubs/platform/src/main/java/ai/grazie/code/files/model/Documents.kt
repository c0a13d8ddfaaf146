// Stand-in for the host's document access by path.
package ai.grazie.code.files.model

interface DocumentProvider<Path, Document> {
  suspend fun charsByPath(path: Path): CharSequence?
}

object Documents {
  suspend fun <Path> charsByPath(provider: DocumentProvider<Path, *>, path: Path): CharSequence? = provider.charsByPath(path)
}
