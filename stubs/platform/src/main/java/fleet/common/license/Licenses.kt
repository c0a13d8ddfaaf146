// Stand-in for the host's licence service. There is no licence server: every user has no licence and every trial
// request is rejected. Only a test's own call of [setLicensesForTest] gives a user licences.
package fleet.common.license

import fleet.authentication.JbaUser
import java.util.concurrent.ConcurrentHashMap

enum class FleetLicenseKind { JetBrainsAiPro, JetBrainsAiTrial, JetBrainsAiEnterprise, Internal }

@kotlinx.serialization.Serializable
enum class TrialRejectionReason { PaymentProofRequired, TrialAlreadyUsed, NotAvailable }

data class FleetLicense(val kind: FleetLicenseKind, val expired: Boolean = false)

private val licensesByUser = ConcurrentHashMap<JbaUser, List<FleetLicense>>()

/** The user's licences as the licence service last gave them: none, unless a test set them. */
fun licenses(user: JbaUser): List<FleetLicense> = licensesByUser[user].orEmpty()

/** For tests only: the licences the service gives [user] from now on. */
fun setLicensesForTest(user: JbaUser, licenses: List<FleetLicense>) {
  if (licenses.isEmpty()) licensesByUser.remove(user) else licensesByUser[user] = licenses
}
