/*
 * Exposes the cloud configuration lookup as a function value; valueOrNull turns a result that has
 * no value into null.
 */
package fleet.ai.frontend.api.internal

import fleet.ai.frontend.api.cloud.GrazieCloudConfiguration
import fleet.ai.frontend.api.cloud.obtainGrazieCloudConfiguration
import fleet.ai.frontend.api.valueOrNull

internal typealias GrazieCloudConfigurationProvider = () -> GrazieCloudConfiguration?

internal val grazieCloudConfigurationProvider: GrazieCloudConfigurationProvider = {
  obtainGrazieCloudConfiguration().valueOrNull()
}
