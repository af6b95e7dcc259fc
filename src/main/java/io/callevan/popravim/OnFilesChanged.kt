/*
 * Replaces the whole attachment list with the given one instead of appending to it.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState

internal class OnFilesChanged(
    private val files: MutableState<List<Attachment>>,
) : (List<Attachment>) -> Unit {
    override fun invoke(it: List<Attachment>) {
        files.value = it
    }
}
