/*
 * Adds one MapFragment to the window's content view on first creation only; after recreation
 * savedInstanceState is set, and the fragment manager brings back the fragment it had.
 */
package com.fenmelin.defibmap;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

// The app's start: the map screen, filling the window.
public class MainActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MapFragment()).commit();
        }
    }
}
