package com.raldefen.android.fotolrcs.mutillenscamera.camera.adapter;

import com.raldefen.android.fotolrcscommon.camera.adapter.ACCameraAdapter;

/**
 * Camera adapter of the multi-lens app.
 */
public class ACCameraAdapterMulti extends ACCameraAdapter {
}
