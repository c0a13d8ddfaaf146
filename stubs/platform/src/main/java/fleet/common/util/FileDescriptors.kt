// Stand-in for the host's file descriptor helpers.
package fleet.common.util

import fleet.api.FileAddress
import fleet.api.FileDescriptor

/** The address of the file the descriptor stands for. */
fun FileDescriptor.getFileAddress(): FileAddress? = (this as? FileDescriptor.Address)?.fileAddress
