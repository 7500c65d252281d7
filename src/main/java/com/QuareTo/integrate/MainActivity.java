/*
 * Runs the web app's runtime inside a FrameLayout that fills the screen. The SDK core starts when
 * the screen is created and stops before the screen is destroyed.
 */
package com.QuareTo.integrate;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import io.dcloud.feature.internal.sdk.SDK;

/**
 * Launcher: runs the web app in its root view through WebappModeListener.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout rootView = new FrameLayout(this);
		setContentView(rootView);
		SDK.startCore(new WebappModeListener(this, rootView));
	}

	@Override
	protected void onDestroy() {
		SDK.stopCore();
		super.onDestroy();
	}
}
