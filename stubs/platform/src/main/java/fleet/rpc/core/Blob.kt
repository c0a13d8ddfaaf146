// Stand-in for the host's RPC byte payload.
package fleet.rpc.core

class Blob(val bytes: ByteArray)
