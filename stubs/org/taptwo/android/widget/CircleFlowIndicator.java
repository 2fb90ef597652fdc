/*
 * Replacement for org.taptwo.android.widget.CircleFlowIndicator of the android-viewflow library
 * (not on Maven Central), written from its callers: a row of dots, one per ViewFlow page, the
 * current one filled.
 */
package org.taptwo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Colours and radius are fixed and no XML attributes are read, and the filled dot only jumps on
 * onSwitched; android-viewflow's indicator reads its style attributes and slides the dot as the
 * flow scrolls.
 */
public class CircleFlowIndicator extends View implements FlowIndicator {

	private ViewFlow viewFlow;
	private int current;
	private float radius;
	private Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleFlowIndicator(Context context) {
		this(context, null);
	}

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius = 4 * context.getResources().getDisplayMetrics().density;
		activePaint.setColor(Color.WHITE);
		inactivePaint.setColor(Color.GRAY);
	}

	public void setViewFlow(ViewFlow view) {
		viewFlow = view;
		current = 0;
		invalidate();
	}

	public void onSwitched(View view, int position) {
		current = position;
		invalidate();
	}

	private int getCount() {
		return (viewFlow == null || viewFlow.getAdapter() == null) ? 0 : viewFlow.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? (int) (getCount() * radius * 4) : MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
				? MeasureSpec.getSize(heightMeasureSpec) : (int) (radius * 4);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		float step = radius * 4;
		float left = (getWidth() - step * count) / 2 + step / 2;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * step, getHeight() / 2f, radius, i == current ? activePaint : inactivePaint);
		}
	}
}
