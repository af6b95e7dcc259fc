/*
 * Supplies the app-wide Material theme and the root screen that connects an AppModel to the
 * Android host. PopravimTheme picks a light or dark color scheme from the system setting and adds
 * rounded shapes and a Prata/Manrope typography. PopravimScreen reports foreground state from the
 * activity lifecycle and registers push once a user is logged in and push is ready. It also opens
 * a ticket passed in from outside, keeps system back inside the app, and shows model messages as
 * snackbars. It then lays out a Scaffold whose bars and content switch to a wide layout at 700dp.
 */
package io.callevan.popravim

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Shapes
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.launch

/** Manrope body with its own bold face. */
val bodyFont = FontFamily(Font(R.font.manrope), Font(R.font.manrope_bold, FontWeight.Bold))

/** Prata display face for headings. */
val displayFont = FontFamily(Font(R.font.prata))

/** App theme: fixed light/dark color schemes, rounded shapes, Prata headings and Manrope text. */
@Composable
fun PopravimTheme(content: @Composable () -> Unit) {
    // Read on every recomposition, so changing the system theme swaps the whole color scheme at
    // once.
    val dark = isSystemInDarkTheme()
    // Only the listed roles are set; every other role keeps the default that darkColorScheme or
    // lightColorScheme gives it.
    val colors = if (dark) darkColorScheme(
        primary = Color(0xFFF9A9D1),
        onPrimary = Color(0xFF44102E),
        primaryContainer = Color(0xFF61334D),
        onPrimaryContainer = Color(0xFFFBD9EB),
        secondaryContainer = Color(0xFF36511C),
        onSecondaryContainer = Color(0xFFD0F7A8),
        background = Color(0xFF20221E),
        onBackground = Color(0xFFF2EEE6),
        surface = Color(0xFF20221E),
        onSurface = Color(0xFFF2EEE6),
        surfaceVariant = Color(0xFF393B35),
        onSurfaceVariant = Color(0xFFD3D5C9),
        surfaceContainer = Color(0xFF2B2D27),
        surfaceContainerHigh = Color(0xFF33352E),
        outline = Color(0xFF95998B),
        surfaceTint = Color(0xFFF9A9D1),
    ) else lightColorScheme(
        primary = Color(0xFF963264),
        onPrimary = Color.White,
        primaryContainer = Color(0xFFF8E4EB),
        onPrimaryContainer = Color(0xFF54203B),
        secondaryContainer = Color(0xFFC1FF72),
        onSecondaryContainer = Color(0xFF20360C),
        background = Color(0xFFF7F4EF),
        onBackground = Color(0xFF292B26),
        surface = Color(0xFFF7F4EF),
        onSurface = Color(0xFF292B26),
        surfaceVariant = Color(0xFFEAE7DF),
        onSurfaceVariant = Color(0xFF51554A),
        surfaceContainer = Color(0xFFEEEAE2),
        surfaceContainerHigh = Color(0xFFEAE6DE),
        outline = Color(0xFF797D70),
        surfaceTint = Color(0xFF963264),
    )
    // The default Typography is the base, so title, body and label styles keep their default sizes
    // and only change font family or weight.
    val type = Typography()
    val shapes = Shapes(
        small = RoundedCornerShape(10.dp),
        medium = RoundedCornerShape(14.dp),
        large = RoundedCornerShape(16.dp),
    )
    // Display and headline styles are built from scratch, so they carry only family, size and line
    // height and nothing from the default styles.
    MaterialTheme(colorScheme = colors, shapes = shapes, typography = Typography(
        displaySmall = TextStyle(fontFamily = displayFont, fontSize = 36.sp, lineHeight = 46.sp),
        headlineLarge = TextStyle(fontFamily = displayFont, fontSize = 32.sp, lineHeight = 42.sp),
        headlineMedium = TextStyle(fontFamily = displayFont, fontSize = 26.sp, lineHeight = 36.sp),
        titleLarge = type.titleLarge.copy(fontFamily = bodyFont, fontWeight = FontWeight.Bold),
        titleMedium = type.titleMedium.copy(fontFamily = bodyFont, fontWeight = FontWeight.Bold),
        bodyLarge = type.bodyLarge.copy(fontFamily = bodyFont),
        bodyMedium = type.bodyMedium.copy(fontFamily = bodyFont),
        bodySmall = type.bodySmall.copy(fontFamily = bodyFont),
        labelLarge = type.labelLarge.copy(fontFamily = bodyFont, fontWeight = FontWeight.Bold),
        labelMedium = type.labelMedium.copy(fontFamily = bodyFont),
        labelSmall = type.labelSmall.copy(fontFamily = bodyFont),
    ), content = content)
}

/**
 * Root screen. pendingTicket is an id to open, with an empty string meaning none; consumed is
 * called once that navigation is done.
 */
@Composable
fun PopravimScreen(vm: AppModel, pendingTicket: String, consumed: () -> Unit) {
    val context = LocalContext.current
    // Assumes the application object is a PopravimApp; any other application class throws here.
    val app = context.applicationContext as PopravimApp
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner removes the old observer before a new one is
    // added.
    DisposableEffect(lifecycleOwner) {
        val lifecycle = lifecycleOwner.lifecycle
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> vm.foreground(true)
                Lifecycle.Event.ON_STOP -> vm.foreground(false)
                else -> {}
            }
        }
        lifecycle.addObserver(observer)
        // Sets the starting value from the current state: true when already STARTED or RESUMED,
        // otherwise false.
        vm.foreground(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Leaving composition counts as going to the background, just like ON_STOP.
            vm.foreground(false)
        }
    }
    // A grant runs registerPushAndReport in this screen's coroutine scope. A denial does nothing.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scope.launch { registerPushAndReport(app, vm) }
    }
    /** Registers push once logged in and push is ready. On Android 13+ the system prompt is
     *  asked only once; a denial afterwards is left alone. */
    LaunchedEffect(vm.email, vm.pushReady) {
        // Restarts whenever email or pushReady changes, but does nothing while no user is logged
        // in or push is not ready.
        if (vm.user == null || !vm.pushReady) return@LaunchedEffect
        // On versions below 33, or once the permission is granted, this goes straight to
        // registerPush. runCatching swallows any failure it throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The flag lives in a private preferences file, so it survives restarts.
            val prefs = context.getSharedPreferences("notification-permission", android.content.Context.MODE_PRIVATE)
            if (!prefs.getBoolean("asked", false)) {
                // The flag is written before the prompt is launched, so the prompt is never shown
                // a second time even if no result comes back.
                prefs.edit().putBoolean("asked", true).apply()
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            // already asked before: stay quiet
        } else runCatching { app.registerPush() }
    }

    // Waits for a logged-in user. For example, pendingTicket "42" leads to route "ticket/42", and
    // consumed lets the caller clear the id so the effect does not repeat.
    LaunchedEffect(vm.email, pendingTicket) {
        if (vm.user == null || pendingTicket.isEmpty()) return@LaunchedEffect
        vm.go("ticket/$pendingTicket")
        consumed()
    }
    // system back navigates within the app instead of closing it
    BackHandler(enabled = vm.stack.isNotEmpty() || (vm.user != null && vm.route != "tickets") || vm.route == "new") { vm.back() }
    val snackbar = remember { SnackbarHostState() }
    // showSnackbar suspends until the snackbar is dismissed, so info is cleared only afterwards.
    // New info arriving before then cancels the current run and starts a new one, and clearing to
    // "" re-runs the effect harmlessly.
    LaunchedEffect(vm.info) { if (vm.info.isNotEmpty()) { snackbar.showSnackbar(vm.info); vm.info = "" } }
    // A logged-out user gets an empty list, so the bars and content get no destinations.
    val dests = if (vm.user != null) listOf(
        Destination("tickets", "Заявки", Icons.Outlined.FolderOpen),
        Destination("notifications", "Уведомления", Icons.Outlined.Notifications),
        Destination("profile", "Профиль", Icons.Outlined.Person),
    ) else emptyList()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Width of 700dp or more counts as wide, so a 600dp phone is narrow; the flag is passed to
        // both the bottom bar and the content.
        val wide = maxWidth >= 700.dp
        Scaffold(
            topBar = { PopravimTopBar(vm) },
            bottomBar = { PopravimBottomBar(wide, dests, vm) },
            snackbarHost = { PopravimSnackbarHost(snackbar) },
            floatingActionButton = { PopravimFab(vm) },
    ) { p ->
        PopravimScreenBody(p, wide, dests, vm)
    }
    }
}

/** The brand, and for a guest away from the login screen a sign-in button. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PopravimTopBar(vm: AppModel) {
    TopAppBar(title = { BrandLogo() }, actions = {
        if (vm.user == null && vm.route != "login") TextButton(GoLoginAction(vm)) { Text("Войти") }
    })
}

@Composable
fun PopravimBottomBar(wide: Boolean, dests: List<Destination>, vm: AppModel) {
    if (!wide && dests.isNotEmpty()) NavigationBar {
        dests.forEach { d ->
            NavigationBarItem(selected = vm.route == d.route, onClick = { vm.tab(d.route) }, icon = { NavIcon(d, vm.unread) }, label = { Text(d.label) })
        }
    }
}

@Composable
fun PopravimNavigationItems(destinations: List<Destination>, vm: AppModel) {
    destinations.forEach { d ->
        NavigationRailItem(selected = vm.route == d.route, onClick = { vm.tab(d.route) }, icon = { NavIcon(d, vm.unread) }, label = { Text(d.label) })
    }
}

@Composable
fun PopravimSnackbarHost(snackbar: SnackbarHostState) {
    SnackbarHost(snackbar)
}

@Composable
fun PopravimFab(vm: AppModel) {
    if (vm.route == "tickets") FloatingActionButton(GoNewAction(vm)) { Icon(Icons.Outlined.Add, "Новая заявка") }
}

@Composable
fun PopravimErrorText(vm: AppModel) {
    Text(vm.error, Modifier.padding(horizontal = 20.dp, vertical = 12.dp), color = MaterialTheme.colorScheme.onErrorContainer)
}

@Composable
fun BadgeContent(unread: Int) {
    Text("$unread")
}

@Composable
fun NavIcon(d: Destination, unread: Int) {
    // Only the notifications destination shows a badge, and only when unread is above zero.
    BadgedBox(badge = { if (d.route == "notifications" && unread > 0) Badge { BadgeContent(unread) } }) {
        // The icon has no content description.
        Icon(d.icon, null)
    }
}

@Composable
fun BrandLogo() {
    // The wordmark is drawn in the headline style, with only the trailing dot in the primary
    // color.
    val text = buildAnnotatedString {
        append("поправим")
        withStyle(SpanStyle(color = MaterialTheme.colorScheme.primary)) { append(".") }
    }
    Text(text, style = MaterialTheme.typography.headlineMedium)
}
