/*
 * Copies the raw site text into shared state; trimming and the scheme are handled at submit.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState

internal class OnSiteChanged(
    private val site: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        site.value = it
    }
}
