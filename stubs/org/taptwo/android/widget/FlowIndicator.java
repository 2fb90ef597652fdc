/*
 * Replacement for org.taptwo.android.widget.FlowIndicator of the android-viewflow library (not on
 * Maven Central), written from its callers: what a ViewFlow tells its page indicator.
 */
package org.taptwo.android.widget;

import android.view.View;

public interface FlowIndicator {

	void setViewFlow(ViewFlow view);

	void onSwitched(View view, int position);
}
