/*
 * Navigates to the settings fragment through the current `NavController` using the
 * `to_fragment_settigns` action. Nothing happens when no controller is found.
 */
package com.prirero.android.functions;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;

import com.prirero.android.R;
import com.prirero.android.navigation.NavigationUtils;

public class OpenAppSettingsFunction extends PrireRoFunction {

    protected static final String TAG = OpenAppSettingsFunction.class.getSimpleName();

    @Override
    public void execute(Fragment target) {

        NavController controller = NavigationUtils.retrieveNavController();

        if (controller != null) {
            controller.navigate(R.id.to_fragment_settigns);
        }
    }
}
