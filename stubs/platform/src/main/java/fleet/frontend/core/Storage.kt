// Stand-in for the host's storage keys of durable entities.
package fleet.frontend.core

/** Entities with this key are kept in the frontend's database. */
const val frontendDbStorageKey: String = "frontend"
