package io.callevan.popravim

import androidx.compose.ui.graphics.vector.ImageVector

// MARK: - Navigation

data class Destination(val route: String, val label: String, val icon: ImageVector)
