/*
 * Shows a resend-code label that counts seconds down while remaining is positive, otherwise offers
 * to send the code again.
 */
package io.callevan.popravim

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable internal fun RowScope.ResendButtonText(remaining: MutableIntState) {
    // A remaining value of zero or below picks the resend prompt.
    Text(
        if (remaining.intValue > 0)
            "Повторить через ${remaining.intValue} сек."
        else
            "Отправить код ещё раз",
    )
}
