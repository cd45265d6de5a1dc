/*
 * Base activity that clears the window background and forces light mode; subclasses override
 * specifiedThemeMode to pick another night mode.
 */
package com.sellevik.social.home;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

public class AVBaseThemeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        getWindow().setBackgroundDrawable(null);
        // The mode is set before super.onCreate so that it applies when the activity first builds
        // its resources.
        getDelegate().setLocalNightMode(specifiedThemeMode());
        super.onCreate(savedInstanceState);
    }

    protected int specifiedThemeMode() {
        return AppCompatDelegate.MODE_NIGHT_NO;
    }
}
