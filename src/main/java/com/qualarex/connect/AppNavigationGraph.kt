/*
 * Registers every app route on a NavGraphBuilder as a function object, so it can be passed
 * wherever a graph-building lambda is expected. Each route string maps to one composable screen,
 * and several of them get the shared NavHostController so they can navigate on. The "picker" route
 * borrows state from the "shortcuts" entry, so "shortcuts" must already be on the back stack when
 * "picker" opens.
 */
package com.qualarex.connect

import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.qualarex.connect.ui.grid.ShortcutGridViewModel
import com.qualarex.connect.ui.picker.TargetPickerScreen
import com.qualarex.connect.ui.settings.SettingsScreen

internal class AppNavigationGraph(
    private val navController: NavHostController,
) : (NavGraphBuilder) -> Unit {
    override fun invoke(builder: NavGraphBuilder) {
        builder.composable("onboarding") { OnboardingDestination(navController) }
        builder.composable("shortcuts") { ShortcutsDestination(navController) }
        builder.composable("picker") { entry ->
            // The picker shares the grid's ViewModel, scoped to the "shortcuts" back stack entry.
            val parentEntry = remember(entry) { navController.getBackStackEntry("shortcuts") }
            // Using that entry as the ViewModelStoreOwner gives the picker the same instance as
            // the grid.
            val gridViewModel: ShortcutGridViewModel = viewModel(parentEntry)
            TargetPickerScreen(TargetPickerCallback(gridViewModel, navController))
        }
        builder.composable("macros") { MacrosDestination() }
        builder.composable("status") { StatusDestination() }
        // Navigating from settings pushes onboarding on top of the settings screen.
        builder.composable("settings") { SettingsScreen(onShowOnboarding = { navController.navigate("onboarding") }) }
    }
}
