package com.solvalix.photoshake.activity.appinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInfoActivityTest {

	private PackageInfo packageInfo() {
		return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.solvalix.photoshake");
	}

	private Preference start() {
		return Robolectric.buildActivity(AppInfoActivity.class).setup().get().findPreference("software_info");
	}

	@Test
	public void freeBuildShowsAppNameAndInstalledVersion() {
		packageInfo().versionName = "2.5";
		Preference info = start();
		assertEquals("InstaPicFrame", info.getTitle());
		assertEquals("Version: 2.5", info.getSummary().toString().split("\n")[0]);
	}

	@Test
	public void otherChannelShowsProName() {
		packageInfo().applicationInfo.metaData.putString("APP_VERSION", "pro");
		assertEquals("InstaPicFrame Pro", start().getTitle());
	}
}
