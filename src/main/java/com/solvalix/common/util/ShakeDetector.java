package com.solvalix.common.util;

public class ShakeDetector {

	public interface OnShakeListener {
		void onShake();
	}
}
