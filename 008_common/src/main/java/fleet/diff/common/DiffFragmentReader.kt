/*
 * Fetches one diff fragment by id, or all of them, through the supplied functions.
 */
package fleet.diff.common

data class DiffFragmentReader(
  private val oneFragment: (Long) -> DiffFragment,
  private val allFragments: () -> List<DiffFragment>
) {
  fun fragments() = allFragments()
  fun fragment(id: Long) = oneFragment(id)
}
