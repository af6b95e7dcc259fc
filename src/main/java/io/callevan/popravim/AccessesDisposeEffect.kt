/*
 * Compose calls dispose when the effect leaves composition or its keys change; it then clears
 * FLAG_SECURE on the window and sets vm.access to null.
 */
package io.callevan.popravim

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

// Lifts the screenshot block and clears the opened access when the screen goes away.
class AccessesDisposeEffect(private val activity: Activity, private val vm: AppModel) : DisposableEffectResult {
    override fun dispose() {
        activity.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        vm.access = null
    }
}
