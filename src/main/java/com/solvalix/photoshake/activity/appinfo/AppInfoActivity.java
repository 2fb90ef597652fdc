package com.solvalix.photoshake.activity.appinfo;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.solvalix.common.util.SHInterfaceUtility;
import com.raldefen.android.common.support.SolvalixSupport;

import kankan.wheel.R;

public class AppInfoActivity extends PreferenceActivity {
	protected Preference appInfoPreference;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SHInterfaceUtility.setToFullScreen(this);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.app_info);
		
		appInfoPreference = findPreference("software_info");
		String appversion = SolvalixSupport.getAppVersionValue(this);
		// Only the exact value "normal" picks the plain app name; null or any other value falls to
		// the pro name.
		if(appversion != null && appversion.contentEquals("normal"))
			appInfoPreference.setTitle(getString(R.string.app_name));
		else
			appInfoPreference.setTitle(getString(R.string.app_name_pro));
		
		// Fallback shown if the package manager cannot find this app's own package.
		String version = "1.0.0";
		try {
			version = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		appInfoPreference.setSummary(String.format("%s: %s\nCopyright \u00a9 2012 Examplesoft.\nAll Rights Reserved.\nhttp://www.examplesoft.example", getString(R.string.version),version));
	}
}
