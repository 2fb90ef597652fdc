/*
 * Shows the loaded frame layouts as swipeable pages of nine-cell grids and opens the editor for
 * the frame the user taps. onCreate loads the shared frame list from FrameDataLoader, inflates one
 * grid page per nine frames into allConvertViewList, and hands that list to a DiffAdapter on the
 * ViewFlow, which has a circle indicator. Five filter buttons rebuild the pages through
 * resetViewFlow, keeping only the frames with a given photo count, and setFilterButtonStatus marks
 * the chosen button. A tap maps the cell back to its position in the unfiltered list and sends
 * that index to PhotoShakeProEditorActivity.
 */
package com.solvalix.photoshakepro.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvalix.common.util.SHInterfaceUtility;
import com.solvalix.photoshake.PhotoShakeApplication;
import com.solvalix.photoshake.config.CacheMode;
import com.solvalix.photoshakepro.activity.editor.PhotoShakeProEditorActivity;
import com.solvalix.photoshakepro.adapter.DiffAdapter;
import com.solvalix.photoshakepro.data.FrameData;
import com.solvalix.photoshakepro.data.FrameDataLoader;
import com.solvalix.photoshakepro.data.FrameImageViewICon;
import com.raldefen.android.common.ad.AdMobSupport;
import com.raldefen.android.common.support.DisplaySupport;
import com.raldefen.android.common.support.SolvalixSupport;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

/**
 * 图框选择类
 * 
 *
 */
public class FrameSelectActivity extends Activity {

    DiffAdapter adapter;
    
    /**
     * The complete, unfiltered frame list from FrameDataLoader; positions in this list are what
     * the editor receives, even while a filtered view is showing.
     */
    List<FrameData> frameDataList;
    
    /**
     * One inflated grid page per nine frames; onCreate fills it, and resetViewFlow clears and
     * refills this same list before wrapping it in a new DiffAdapter.
     */
    List<View> allConvertViewList;
	private ViewFlow viewFlow;// 用来实现滑屏引导的view
    CircleFlowIndicator indic;
	int size = 0;
	Button buttonAll;
	Button button2;
	Button button3;
	Button button4;
	Button button5;
	// 当前选中的筛选按钮序号
    int filterIndex = 0; 
    
    private Context mContext;

    CacheMode cacheMode;
    
    LinearLayout rootView;
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		SHInterfaceUtility.setToFullScreen(this);
		setContentView(R.layout.frame_select);
		
		// The root layout takes its background from a drawable field on PhotoShakeApplication
		// rather than from a layout resource.
		rootView = (LinearLayout)findViewById(R.id.rootview);
		
		// set background
		rootView.setBackgroundDrawable(((PhotoShakeApplication)getApplication()).background);
		
		// 初始化图片缓存
		cacheMode = new CacheMode(this);
		
    	// 设置标题栏
    	TextView title = (TextView)findViewById(R.id.frame_select_title);
    	TextPaint tp = title.getPaint(); 
    	tp.setFakeBoldText(true); 
    	
		getIntent().getBooleanExtra("need-clean", false);
		mContext = this;
		// 载入图框
		setFrameDataList(this);
		
        viewFlow = (ViewFlow) findViewById(R.id.viewflow);
        LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // The page count is the ceiling of frames divided by nine, e.g. 20 frames give 20/9 = 2
        // with remainder 2, so 3 pages; an empty list gives no pages.
        int vsize = 0;
        if(frameDataList.size() % 9 == 0)
            vsize = frameDataList.size() / 9;
        else
            vsize = frameDataList.size() / 9 + 1;
        
        if (allConvertViewList == null)
            allConvertViewList = new ArrayList<View>();
        
        for(int i=0; i<vsize; i++)
        {
            View convertView = mInflater.inflate(R.layout.diff_view1, null);  
            GridView gridView1 = (GridView) convertView.findViewById(R.id.gridView1);
                       
            // Each page's adapter gets the whole list plus a start offset of page*9, so page 2
            // shows frames from 18 onward.
            MyAdapter gridAdapter = new MyAdapter(this, i * 9, frameDataList);
            gridView1.setAdapter(gridAdapter);
            
            allConvertViewList.add(convertView);           
            
            // All pages share one click listener, which finds the page from the clicked grid's
            // adapter.
            gridView1.setOnItemClickListener(gridOnItemClickListener);
        }
        
        adapter = new DiffAdapter(this, allConvertViewList);    
        viewFlow.setAdapter(adapter);
        
        indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
        viewFlow.setFlowIndicator(indic);
        
        buttonAll = (Button)findViewById(R.id.button_all);
		buttonAll.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(filterIndex != 0){
					filterIndex = 0;
					// The button position is offset by one before filtering: position 0 passes 1,
					// which resetViewFlow treats as all frames, and positions 1 to 4 pass photo
					// counts 2 to 5. The guard skips the rebuild when the already selected button
					// is tapped again.
					resetViewFlow(filterIndex+1, mInflater);
					setFilterButtonStatus(filterIndex);
				}	
			}
		});
		button2 = (Button)findViewById(R.id.button_2);
		button2.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(filterIndex != 1){
					filterIndex = 1;
					resetViewFlow(filterIndex+1, mInflater);
					setFilterButtonStatus(filterIndex);
				}	
			}
		});
		button3 = (Button)findViewById(R.id.button_3);
		button3.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(filterIndex != 2){
					filterIndex = 2;
					resetViewFlow(filterIndex+1, mInflater);
					setFilterButtonStatus(filterIndex);
				}	
			}
		});
		button4 = (Button)findViewById(R.id.button_4);
		button4.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(filterIndex != 3){
					filterIndex = 3;
					resetViewFlow(filterIndex+1, mInflater);
					setFilterButtonStatus(filterIndex);
				}	
			}
		});
		button5 = (Button)findViewById(R.id.button_5);
		button5.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(filterIndex != 4){
					filterIndex = 4;
					resetViewFlow(filterIndex+1, mInflater);
					setFilterButtonStatus(filterIndex);
				}	
			}
		});
		// Marks the All button as selected on first display, matching filterIndex 0 and the
		// unfiltered pages built above.
		setFilterButtonStatus(filterIndex);
        
		findViewById(R.id.frame_select_button_home).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 返回主面板
				FrameSelectActivity.this.finish();
			}
		});
		

		String appversion = SolvalixSupport.getAppVersionValue(this);   		
		// Ads are added only when the app version value is exactly "normal"; a null value or any
		// other string shows none.
		if ((appversion != null) && (appversion.contentEquals("normal"))) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
			// 屏幕宽度不超过240时不显示广告
			if (metrics.widthPixels > 240) {			
				RelativeLayout ll = (RelativeLayout) findViewById(R.id.proframeselect_layout_ads);
				if (ll != null) {
					AdMobSupport.addAdMobOnView(this, ll);
				}
			}
		}
    }
    
    public void setFrameDataList(Context context) {
    	FrameDataLoader loader = FrameDataLoader.getInstance();
    	frameDataList = loader.getFrameData(context);
    }

    /**
     * Rebuilds every page from scratch for a filter. Index 1 copies the full list; any other index
     * keeps only frames whose getPhotos() equals it, e.g. index 3 keeps the three-photo frames in
     * their original order.
     */
    public void resetViewFlow(int index, LayoutInflater inflater) {
    	allConvertViewList.clear();  
    	List<FrameData> tmpDataList;

    	// 如果是全部
    	if (index == 1) {
    		tmpDataList = new ArrayList<FrameData>(frameDataList);    		
    	} else {
   		
    	tmpDataList = new ArrayList<FrameData>();
    	for (int i=0; i<frameDataList.size(); i++) {
    		if (frameDataList.get(i).getPhotos() == index) {
    			tmpDataList.add(frameDataList.get(i));
    		}
    	}
    	}
		int vsize = 0;
	   if(tmpDataList.size() % 9 == 0)
	        vsize = tmpDataList.size() / 9;
	    else
	        vsize = tmpDataList.size() / 9 + 1;
	   
      
        for(int i=0; i<vsize; i++)
        {
        	   View convertView = inflater.inflate(R.layout.diff_view1, null);  
               GridView gridView1 = (GridView) convertView.findViewById(R.id.gridView1);
               // Grids get the id 10000 plus their page number, so each page in a rebuilt set has
               // a distinct id.
               gridView1.setId(10000+i);
               MyAdapter gridAdapter = new MyAdapter(mContext, i * 9, tmpDataList);
               gridView1.setAdapter(gridAdapter);
              
            gridView1.setOnItemClickListener(gridOnItemClickListener);
               allConvertViewList.add(convertView);           
        }
        
        // A fresh DiffAdapter replaces the old one on the ViewFlow, and forceLayout then asks the
        // indicator to lay itself out again for the new page count.
        adapter = new DiffAdapter(mContext, allConvertViewList);    
        viewFlow.setAdapter(adapter);
        indic.forceLayout();
    }
 
    /*
     * 设置button状态和底色
     */
    private void setFilterButtonStatus(int index) {
    	// Every button is first reset to its selector background, and then the one at index gets a
    	// fixed highlight drawable. Indexes 1 to 3 share one drawable, and any index other than 0
    	// to 3 highlights button5.
    	buttonAll.setBackgroundResource(R.drawable.pro_button_all_selector);
    	button2.setBackgroundResource(R.drawable.pro_button_2_selector);
    	button3.setBackgroundResource(R.drawable.pro_button_3_selector);
    	button4.setBackgroundResource(R.drawable.pro_button_4_selector);
    	button5.setBackgroundResource(R.drawable.pro_button_5_selector);
    	if(index == 0)
    		buttonAll.setBackgroundResource(R.drawable.jm_ct1btn1);
    	else if(index == 1)
    		button2.setBackgroundResource(R.drawable.jm_ct2btn1);
    	else if(index == 2)
    		button3.setBackgroundResource(R.drawable.jm_ct2btn1);
    	else if(index == 3)
    		button4.setBackgroundResource(R.drawable.jm_ct2btn1);
    	else
    		button5.setBackgroundResource(R.drawable.jm_ct5btn1);
	}
    
    /**
     * Adapter for a single page: it reads the shared list starting at start and shows up to nine
     * cells.
     */
    public class MyAdapter extends BaseAdapter {
        private Context context;
        private int start;
        private List<FrameData> dframeDataList;

        
    MyAdapter(Context context, int start, List<FrameData> frameDataList) {
        
         this.context = context;
         this.start = start;
         this.dframeDataList =  frameDataList;
    }

        public int getCount() {
            // A page shows nine cells when the list reaches at least the end of this page, and
            // otherwise the remainder. With 20 frames: start 0 gives 20/9 = 2, so 9; start 9 gives
            // 20/18 = 1, so 9; start 18 gives 20/27 = 0, so 20 % 9 = 2.
            return (dframeDataList.size()/ ((start/9 + 1) * 9)) > 0 ? 9 : (dframeDataList.size() % 9);// 每页固定显示9个图片，如果不足9个，则显示本页剩余个
        }

        /**
         * Returns the position itself, not a frame; the click listener uses getFrameData to get
         * the frame.
         */
        public Object getItem(int item) {
             return item;
         }
        /**
         * Translates a cell position within the page into the frame it displays, at start +
         * position in the shared list.
         */
        public FrameData getFrameData(int position) {
        	return dframeDataList.get(start +position);
        }

         public long getItemId(int id) {
             return id;
         }

         public View getView(int position, View convertView, ViewGroup parent) {
        	 FrameImageViewICon imageView;

              // A recycled view is rebound to the frame at this position.
              if (convertView == null) {

            	 imageView = new FrameImageViewICon(context, dframeDataList.get(start  + position));
                  // Cells are fixed at 80 dp square, converted to pixels with the activity
                  // context.
                  imageView.setLayoutParams(new AbsListView.LayoutParams(DisplaySupport.dipToPx(mContext, 80), DisplaySupport.dipToPx(mContext, 80))); 

                  imageView.setAdjustViewBounds(false);
              } else {
            	  imageView = (FrameImageViewICon) convertView;
            	  imageView.setFrame(dframeDataList.get(start  + position));
              }
             return imageView;
         }
     }
    
    
    AdapterView.OnItemClickListener gridOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			Intent myIntent = new Intent(mContext, PhotoShakeProEditorActivity.class);
			
			MyAdapter gridAdapter = (MyAdapter)parent.getAdapter();
			// indexOf finds the frame in the unfiltered list by equals, so the index matches
			// frameDataList even when a filtered page list is showing; it is -1 if the frame is
			// not found there.
			int selectedFrameIndex = frameDataList.indexOf(gridAdapter.getFrameData(position));
			myIntent.putExtra("extra-selected-frame-index", selectedFrameIndex);
			
			startActivity(myIntent);
		}
	};

}
