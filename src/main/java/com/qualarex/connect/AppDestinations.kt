package com.qualarex.connect

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.qualarex.connect.ui.grid.ShortcutGridScreen
import com.qualarex.connect.ui.grid.ShortcutGridViewModel
import com.qualarex.connect.ui.macro.MacroScreen
import com.qualarex.connect.ui.onboarding.OnboardingScreen
import com.qualarex.connect.ui.status.StatusScreen

/** Done goes to the grid and clears the back stack, so no onboarding entry is left behind. */
@Composable
internal fun OnboardingDestination(navController: NavHostController) {
    OnboardingScreen(onDone = {
        navController.navigate("shortcuts") { popUpTo(navController.graph.id) { inclusive = true } }
    })
}

@Composable
internal fun ShortcutsDestination(navController: NavHostController) {
    ShortcutGridScreen(onAddClick = { navController.navigate("picker") })
}

@Composable
internal fun MacrosDestination() = MacroScreen()

@Composable
internal fun StatusDestination() = StatusScreen()

/** Picking a PC program adds it through the grid's ViewModel and returns to the grid. */
internal class TargetPickerCallback(
    private val gridViewModel: ShortcutGridViewModel,
    private val navController: NavHostController,
) : (String, String) -> Unit {
    override fun invoke(targetId: String, friendlyName: String) {
        gridViewModel.add(targetId, friendlyName)
        navController.popBackStack()
    }
}
