/*
 * Chooses which documents the stable Rust server covers: files with a Rust media type, plus Cargo
 * manifest and lock files matched by name.
 */
package fleet.rust.workspace

import fleet.api.workspace.DocumentLocation
import fleet.api.workspace.document.MediaType
import fleet.api.workspace.getFilename
import fleet.workspace.lsp.ReportingOptions

internal object StableDocumentSelector : (DocumentLocation, MediaType) -> ReportingOptions? {
  override fun invoke(location: DocumentLocation, mediaType: MediaType): ReportingOptions? {
    // Media type is checked first, so a Rust-typed file named cargo.toml gets the rust options.
    // Name checks ignore case, so CARGO.lock matches. A null result means the document is not
    // covered.
    if (mediaType == MediaType("text", "rust")) {
      return ReportingOptions("rust")
    } else if (location.getFilename().equals("cargo.toml", ignoreCase = true)) {
      return ReportingOptions("toml", false, false)
    } else if (location.getFilename().equals("cargo.lock", ignoreCase = true)) {
      return ReportingOptions("toml", false, false)
    } else {
      return null
    }
  }
}
