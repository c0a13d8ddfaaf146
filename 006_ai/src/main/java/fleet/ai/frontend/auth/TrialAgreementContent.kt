/*
 * Builds the terms screen for a trial request whose agreement is still unsigned, laid out in a
 * column. It collects the current region id as state and resolves it to a region. It then draws a
 * header, a notice text for that region and a row built from the unsigned state and the region,
 * with 24 dp spacers between the three parts.
 */
package fleet.ai.frontend.auth

import androidx.compose.runtime.Composable

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.noriaCollectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.ai.frontend.api.cloud.AiTrialRequestState
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.TextStyleKeys
import fleet.dock.connectors.region.Regions

import kotlin.jvm.internal.Lambda

import elnovia.ElnoviaContext

internal class TrialAgreementContent(
  private val state: AiTrialRequestState.UnsignedAgreement,
) : Lambda<Unit>(1), @Composable (ColumnScope) -> Unit {
  @Composable override fun invoke(column: ColumnScope) {
    // The cast assumes the column scope is also a ElnoviaContext; any other ColumnScope throws
    // ClassCastException here.
    with(column as ElnoviaContext) {
      val regionIdState = currentRegionId().noriaCollectAsState()
      // The region is looked up again only when the region id changes
      val region = remember(regionIdState.value) {
        Regions.fromExternalId(regionIdState.value)
      }
      UiText("JetBrains AI Terms of Service", textStyle = TextStyleKeys.header2SemiBold)
      Spacer(modifier = Modifier.height(24.dp))

      AiProAgreementNoticeText(region)
      Spacer(modifier = Modifier.height(24.dp))

      // The notice and the row both get the same resolved region, so a region change redraws both
      // with the same value.
      Row(content = TrialAgreementRowContent(state, region))
    }
  }
}
