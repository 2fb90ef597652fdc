package com.raldefen.android.common.activity;

import android.app.Activity;

// 共通のActivity基底クラス
public class FActivity extends Activity {
}
