/*
 * Activity that finishes as soon as it is created, with transition animations set to none, so
 * launching it shows nothing on screen.
 */
package com.zenvero.advista.web;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class TrampolineActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        overridePendingTransition(0, 0);
        finish();
    }
}
