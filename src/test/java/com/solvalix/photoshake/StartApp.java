package com.solvalix.photoshake;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.List;

// Starts the app the way a launcher does (run by `mvn -Pstart test`): writes target/screen.png, prints the texts shown.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
		String name = found.get(0).activityInfo.name;
		intent.setClassName(RuntimeEnvironment.getApplication(), name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
		ShadowLooper.idleMainLooper();

		View root = activity.getWindow().getDecorView();
		if (root.getWidth() == 0) {
			int w = activity.getResources().getDisplayMetrics().widthPixels;
			int h = activity.getResources().getDisplayMetrics().heightPixels;
			root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, w, h);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		System.out.println("START: " + name + " (" + root.getWidth() + "x" + root.getHeight()
				+ ", target/screen.png)");
		printTexts(root);
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String id = view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) : "-";
			System.out.println("  " + view.getClass().getSimpleName() + " " + id + ": " + ((TextView) view).getText().toString().replace("\n", " | "));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
