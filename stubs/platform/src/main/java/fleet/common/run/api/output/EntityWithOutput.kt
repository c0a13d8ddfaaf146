// Stand-in for the host's entities that hold process output.
package fleet.common.run.api.output

import com.jetbrains.rhizomedb.Entity

interface EntityWithOutput : Entity
