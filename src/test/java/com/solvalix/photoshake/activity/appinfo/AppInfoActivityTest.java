/*
 * Opens the info screen through the home screen's info button and checks its software_info
 * preference. The title follows the APP_VERSION metadata and the summary follows the version name;
 * both are set on Robolectric's mutable package info before the screens start.
 */
package com.solvalix.photoshake.activity.appinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.Preference;

import com.solvalix.photoshake.activity.PhotoShakeActivity;

import kankan.wheel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInfoActivityTest {

	/**
	 * Returns the package info object Robolectric keeps for the app, so changes to it show up in
	 * later lookups by the screens.
	 */
	private PackageInfo packageInfo() {
		return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.solvalix.photoshake");
	}

	/** Opens the screen through the home screen's info button. */
	private Preference start() {
		// Asserts that the info button targets AppInfoActivity, then builds that activity from the
		// same intent.
		PhotoShakeActivity home = Robolectric.buildActivity(PhotoShakeActivity.class).setup().get();
		home.findViewById(R.id.button_info).performClick();
		Intent info = shadowOf(home).getNextStartedActivity();
		assertEquals(AppInfoActivity.class.getName(), info.getComponent().getClassName());
		return Robolectric.buildActivity(AppInfoActivity.class, info).setup().get().findPreference("software_info");
	}

	@Test
	public void freeBuildShowsAppNameAndInstalledVersion() {
		packageInfo().versionName = "2.5";
		Preference info = start();
		assertEquals("InstaPicFrame", info.getTitle());
		// Only the summary's first line is checked.
		assertEquals("Version: 2.5", info.getSummary().toString().split("\n")[0]);
	}

	@Test
	public void otherChannelShowsProName() {
		// Setting the metadata value to pro must switch the title to the Pro name.
		packageInfo().applicationInfo.metaData.putString("APP_VERSION", "pro");
		assertEquals("InstaPicFrame Pro", start().getTitle());
	}
}
