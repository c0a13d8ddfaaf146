// Stand-in for the host's event propagation answer.
package elnovia.model

enum class Propagate { STOP, CONTINUE }
