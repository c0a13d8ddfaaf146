// Stand-in for the host's location helpers.
package fleet.common.util

import fleet.api.FileAddress
import fleet.api.Location
import fleet.api.SourcePosition
import fleet.api.SourceRange

/** The file a location is in. */
fun getFileOrDirectory(location: Location): FileAddress? = when (location) {
  is SourcePosition -> location.file
  is SourceRange -> location.file
  is fleet.api.FileDescriptor.Address -> location.fileAddress
  else -> null
}
