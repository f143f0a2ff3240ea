/*
 * Returns to the home screen: once an activity is visible, it pops the back stack to fragment_home
 * and keeps that fragment. It does nothing if no NavController is found.
 */
package com.prirero.android.functions;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;

import com.prirero.android.R;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.navigation.NavigationUtils;

@SuppressWarnings("unused")
public class ResetNavigationFunction extends UIPrireRoFunction {

    @Override
    public void execute(Fragment fragment) {
        AppHelper.INSTANCE.onActivityVisible(manager -> {
            NavController navController = NavigationUtils.retrieveNavController();
            if (navController != null) {
                navController.popBackStack(R.id.fragment_home, false);
            }
        });
    }
}
