package com.pritevo.app.memory

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.pritevo.app.R

/**
 * Each lambda lives in this object, so it is created once and the same instance is reused on every
 * recomposition. Button labels take a RowScope receiver, the receiver of Material3 button content
 * slots. Dialog titles take none. Destructive confirm labels use the error color. Reject and
 * confirm labels share ActionFontSize.
 */
internal object MemoryReviewLabels {

  /** Delete dialog confirm button, tinted with the error color. */
  internal val deleteConfirmLabel: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.memory_delete_confirm_button), color = MaterialTheme.colorScheme.error)
  }

  /** Delete dialog cancel button. */
  internal val deleteCancelLabel: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.memory_delete_cancel_button))
  }

  /** Delete dialog title. */
  internal val deleteDialogTitle: @Composable () -> Unit = {
      Text(text = stringResource(R.string.memory_delete_dialog_title))
  }

  /** Cancel-commitment dialog confirm button, tinted with the error color. */
  internal val cancelCommitmentConfirmLabel: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.memory_cancel_commitment_confirm_button), color = MaterialTheme.colorScheme.error)
  }

  /** Cancel-commitment dialog cancel button. */
  internal val cancelCommitmentCancelLabel: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.memory_cancel_commitment_cancel_button))
  }

  /** Cancel-commitment dialog title. */
  internal val cancelCommitmentDialogTitle: @Composable () -> Unit = {
      Text(text = stringResource(R.string.memory_cancel_commitment_dialog_title))
  }

  /** "Reject" action button label. */
  internal val rejectLabel: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.memory_reject_button), fontSize = ActionFontSize)
  }

  /** "Confirm" action button label. */
  internal val confirmLabel: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.memory_confirm_button), fontSize = ActionFontSize)
  }
}
