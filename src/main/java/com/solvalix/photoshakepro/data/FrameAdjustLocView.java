/*
 * Overlays draggable seek bars on a frame so the user can move its movable boundaries, writing
 * each new split back into the frame's Boundaries and asking the FrameImageView to re-layout.
 * setScrollController walks the boundary list. For each boundary with movable 1, it adds a
 * vertical bar pinned to the right edge for direction 0, or a full-width horizontal bar otherwise.
 * Each bar's id is 20000 plus the boundary's list position, which the listeners recover with %
 * 20000; the neighbouring boundaries at that position minus and plus one limit how far the bar may
 * move.
 */
package com.solvalix.photoshakepro.data;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.solvalix.photoshake.widget.MySeekBar;
import com.solvalix.photoshake.widget.VerticalSeekBar;
import com.raldefen.android.common.support.DisplaySupport;

import java.util.List;

import kankan.wheel.R;

/*
 * 控制拖拉控件的RelativeLayout
 */
public class FrameAdjustLocView extends RelativeLayout {

	private FrameData frame; 
	
	private Context mContext; 
	
	private FrameImageView frameDisplayView;
	
    LayoutInflater mInflater;
    int paddingLeft;
    int paddingTop;
    int paddingRight;
    int paddingBottom;
    int paintWidth;
	
    /**
     * The minimum gap, in percentage points of the bar, kept between a dragged boundary and its
     * neighbours once a drag starts.
     */
    private static final int SEGMENT_SPACE = 20; 
	
    public FrameAdjustLocView(Context context, FrameData frame, FrameImageView frameDisplayView) {
    	super(context);
		this.frame = frame;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		this.mContext = context;
		this.frameDisplayView = frameDisplayView;
		setScrollController();
    }
	
	public FrameAdjustLocView(Context context, AttributeSet attrs, FrameData frame, FrameImageView frameDisplayView) {
		super(context, attrs);
		this.frame = frame;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		this.mContext = context;
		this.frameDisplayView = frameDisplayView;
		setScrollController();
	}
	
	public void setFrame(FrameData frame) {
		this.frame = frame;
		// Old bars are removed first, so bars from the previous frame do not remain alongside the
		// new ones.
		this.removeAllViews();
		setScrollController();
	}
	
	public void releaseFrame() {
		this.removeAllViews();
	}
	
	public void resetFrame() {
		// Adds the bars again for the current frame; unlike setFrame, it does not remove existing
		// children first.
		setScrollController();
	}
	
	
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) { 
			super.onLayout(changed, l, t, r, b); 
	}
	
    public void setScrollController() {
	    	// 根据可移动的分割线，增加拖拉条
	    	List<Boundaries> segments = frame.getBoundarList();
	    	for (int i=0; i<segments.size(); i++) {
	    		Boundaries segment = segments.get(i);
	    		// A movable boundary is read together with its list neighbours at i-1 and i+1, so
	    		// it must not be the first or last entry in the list.
	    		if (segment.getMovable() == 1) {
	    			if (segment.getDirection() == 0) {
	    				// 竖直方向拖拉条
	        			VerticalSeekBar vSeekBar = null;
	        			View v = mInflater.inflate(R.layout.widget_verticalseekbar, null);
	        			vSeekBar = (VerticalSeekBar)v.findViewById(R.id.seekbar01);
	        			vSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.empty_progress_vertical));
		        		vSeekBar.setThumb(getResources().getDrawable(R.drawable.jm_xjt2));
	        			
	        			// The id encodes the list position, e.g. 20003 for position 3, so the
	        			// listeners can find their boundary later.
	        			vSeekBar.setId(20000 + i);
	        			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	        			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        			lp.setMargins(0, DisplaySupport.dipToPx(mContext, 9), 0, 0);

	    				addView(vSeekBar, lp);
	    		    	vSeekBar.setMax(100);
	    		    	// The vertical bar runs inverted: a split of 0.25 shows as progress 75.
	    		    	vSeekBar.setProgress((int)(100.0F - segment.getSplitPercent() * 100.0F));
	    		    	// The next boundary sets the minimum and the previous one sets the
	    		    	// maximum, both inverted like the progress; a value outside 0 to 1 falls
	    		    	// back to the end of the full range.
	    		    	Boundaries presegment = segments.get(i + 1);
	    		    	Boundaries aftersegment = segments.get(i - 1);
	    		    	if (1 - presegment.getSplitPercent() >= 0 && 1 - presegment.getSplitPercent() <= 1) {
	    		    		vSeekBar.setMinScale(1 - presegment.getSplitPercent());
	    		    	} else {
	    		    		vSeekBar.setMinScale(0);
	    		    	}
	    		    	
	    		    	if (1 - aftersegment.getSplitPercent() >= 0 && 1 - aftersegment.getSplitPercent() <= 1) {
	    		    		vSeekBar.setMaxScale(1 - aftersegment.getSplitPercent());
	    		    	} else {
	    		    		vSeekBar.setMaxScale(1);
	    		    	}
	    		    	
	    		    	vSeekBar.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
	    					@Override
	    					public void onProgressChanged(VerticalSeekBar seekBar,
	    							int progress, boolean fromUser) {
	    						seekBar.setProgress(progress);
	    						
	    						int segIndex = seekBar.getId() % 20000;
	    						
	    						List<Boundaries> segments = frame.getBoundarList();
	    						Boundaries segment = segments.get(segIndex);
	    						
	    						// Converts back with the same inversion, e.g. progress 30 stores a
	    						// split of 0.70, and the display view then re-lays out from the
	    						// updated boundaries.
	    						segment.setSplitPercent((100 - progress)/100.0F);
	    						frameDisplayView.resetLayout();
	    					}
	    		    		
	    					@Override
	    					public void onStartTrackingTouch(VerticalSeekBar seekBar) {
	    						int segIndex = seekBar.getId() % 20000;
	    						List<Boundaries> segments = frame.getBoundarList();
	    						Boundaries presegment = segments.get(segIndex + 1);
	    						Boundaries aftersegment = segments.get(segIndex - 1);
	    						
	    						// At drag start the limits are pulled in by SEGMENT_SPACE from
	    						// each neighbour. For example, neighbours at splits 0.8 and 0.2
	    						// give a minimum of (20+20)/100 = 0.4 and a maximum of (80-20)/100
	    						// = 0.6.
	    						seekBar.setMinScale((100.0F * (1 - presegment.getSplitPercent()) + SEGMENT_SPACE) / 100.0F);
	    						seekBar.setMaxScale((100.0F * (1 - aftersegment.getSplitPercent()) - SEGMENT_SPACE) / 100.0F);
	    					}
	    					
	    					@Override
	    					public void onStopTrackingTouch(VerticalSeekBar seekBar) {
	    					}
	    		    	});				
	    				
	            	} else {
	                	// 水平方向拖拉条
	        			MySeekBar hSeekBar = null;
	        			View v = mInflater.inflate(R.layout.widget_myseekbar, null);
	        			hSeekBar = (MySeekBar)v.findViewById(R.id.seekbar01);
	        			hSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.empty_progress_vertical));
	    				hSeekBar.setMyThumb(getResources().getDrawable(R.drawable.jm_xjt1));
	        			
	        			hSeekBar.setId(20000 + i);
	                	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    				addView(hSeekBar, lp);
	    				
	    		    	hSeekBar.setMax(100);
	    		    	// Horizontal bars are not inverted: a split of 0.4 shows as progress 40,
	    		    	// with the previous boundary as the minimum and the next as the maximum.
	    		    	hSeekBar.setProgress((int)(segment.getSplitPercent() * 100.0F));
	    		    	Boundaries presegment = segments.get(i - 1);
	    		    	Boundaries aftersegment = segments.get(i + 1);
	    		    	hSeekBar.setMinScale(presegment.getSplitPercent());
	    		    	hSeekBar.setMaxScale(aftersegment.getSplitPercent());
	    		    	
	    		    	hSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	    					@Override
	    					public void onProgressChanged(SeekBar seekBar,
	    							int progress, boolean fromUser) {
	    						MySeekBar mSeekBar = (MySeekBar)seekBar;
	    						// Progress is clamped to the bar's scale limits before it is
	    						// stored, e.g. with limits 0.3 and 0.7 a drag to 85 becomes 70 and
	    						// stores a split of 0.70.
	    						if (progress <= (mSeekBar.getMinScale() * 100.0F)) {
	    							progress = (int)(mSeekBar.getMinScale() * 100.0F);
	    						} else if (progress >= (mSeekBar.getMaxScale() * 100.0F)) {
	    							progress = (int)(mSeekBar.getMaxScale() * 100.0F);
	    						}

	    						seekBar.setProgress(progress);
	    						
	    						int segIndex = seekBar.getId() % 20000;
	    						List<Boundaries> segments = frame.getBoundarList();
	    						Boundaries segment = segments.get(segIndex);
	    						
	    						segment.setSplitPercent(progress/100.0F);
	    						frameDisplayView.resetLayout();
	    					}
	    		    		
	    					@Override
	    					public void onStartTrackingTouch(SeekBar seekBar) {
	    						MySeekBar mSeekBar = (MySeekBar)seekBar;
	    						int segIndex = mSeekBar.getId() % 20000;
	    						List<Boundaries> segments = frame.getBoundarList();
	    						Boundaries presegment = segments.get(segIndex - 1);
	    						Boundaries aftersegment = segments.get(segIndex + 1);
	    						
	    						// The same narrowing as the vertical bar, but without inversion:
	    						// neighbours at 0.2 and 0.8 give limits of 0.4 and 0.6.
	    						mSeekBar.setMinScale((100.0F * presegment.getSplitPercent() + SEGMENT_SPACE) / 100.0F);
	    						mSeekBar.setMaxScale((100.0F * aftersegment.getSplitPercent() - SEGMENT_SPACE) / 100.0F);
	    					}
	    					
	    					@Override
	    					public void onStopTrackingTouch(SeekBar seekBar) {
	    					}
	    		    	});				
	    				
	            	}	    			
	    		}
	    	}
	}
}
