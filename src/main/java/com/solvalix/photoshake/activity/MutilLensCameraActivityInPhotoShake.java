package com.solvalix.photoshake.activity;

import com.raldefen.android.fotolrcs.mutillenscamera.MutilLensCameraActivity;

/**
 * The multi-lens camera inside PhotoShake: its picture goes to PhotoShake's preview.
 */
public class MutilLensCameraActivityInPhotoShake extends MutilLensCameraActivity {

	@Override
	protected Class<?> getPreviewActivityClass() {
		// The base camera opens this preview activity for each picture taken.
		return PhotoPreviewActivityInPhotoShake.class;
	}
}
