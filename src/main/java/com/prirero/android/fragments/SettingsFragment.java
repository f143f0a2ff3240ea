/*
 * Settings screen with two text rows: the bundled version label followed by the app version, and a
 * row whose tap calls PermissionHelper.openAppSettings. All texts and the title come from
 * findBundled.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prirero.android.R;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.utils.PermissionHelper;

/**
 * The app settings (openAppSettings action): the app's version and the way to the system
 * settings of the app (permissions, notifications).
 */
public class SettingsFragment extends CoreFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A new view is inflated and filled on each onCreateView; the fragment keeps no field for
        // it.
        final View view = inflateFragmentView(inflater, container, R.layout.fragment_settings);
        ((TextView) view.findViewById(R.id.settings_app_version)).setText(
                getTrHelper().findBundled("settings.version") + " " + AppHelper.INSTANCE.getAppVersion());
        final TextView systemSettings = view.findViewById(R.id.settings_system_settings);
        systemSettings.setText(getTrHelper().findBundled("settings.system_settings"));
        systemSettings.setOnClickListener(v -> PermissionHelper.openAppSettings());
        return view;
    }

    @Override
    public void setTitle() {
        // Implements the base class's title hook by calling its setTitle(String) overload with the
        // bundled text.
        setTitle(getTrHelper().findBundled("settings.title"));
    }
}
