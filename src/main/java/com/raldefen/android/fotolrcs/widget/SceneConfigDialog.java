/*
 * Lets the user pick a camera mode (template or splice), a splice orientation, a section count for
 * each mode and a frame from a horizontal thumbnail strip, then hands those choices to the owning
 * camera activity. onCreate seeds every selection field from the activity's current values, wires
 * the click listeners and adds two ConfigNumLayout pickers that receive this dialog as their
 * callback. The thumbnail strip's adapter reads sectionList, which setSectionList replaces from
 * the activity's data map. Confirm passes the collected fields to setSectionAndSectionNum, while
 * cancel and the back key clear the activity's open flag and call resetCamera.
 */
package com.raldefen.android.fotolrcs.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.raldefen.android.common.support.DisplaySupport;
import com.raldefen.android.fotolrcs.data.ModelPositionDO;
import com.raldefen.android.fotolrcs.mutillenscamera.MutilLensCameraActivity;
import com.raldefen.android.mlc.R;
import com.solvalix.photoshake.widget.RecyclableHorizontalScrollView;
import com.solvalix.photoshake.widget.RecyclableHorizontalScrollViewAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Implements the ConfigNumLayout callback so that both number pickers can report a chosen count
 * back into this dialog's selection fields.
 */
public class SceneConfigDialog extends Dialog implements
		ConfigNumLayout.CallhConfigSectionList {

	/**
	 * Passed as the count of choices to the template picker; MAX_SPLICE_NUM plays the same role
	 * for the splice picker.
	 */
	public static final int MAX_PUZZLE_NUM = 4;
	public static final int MAX_SPLICE_NUM = 5;

	private MutilLensCameraActivity mParent;
	private LayoutInflater inflater;
	private Context mContext;

	/**
	 * Holds this dialog so the anonymous click listeners can dismiss it, since this inside those
	 * listeners refers to the listener.
	 */
	private SceneConfigDialog mDialog;

	private ConfigNumLayout configLayout;
	private ConfigNumLayout spliceConfigLayout;
	private RecyclableHorizontalScrollView elementListScrollView = null;

	private List<ModelPositionDO> sectionList;

	/**
	 * 0 means template and 1 means splice, matching the tags set on the two camera type buttons.
	 */
	private int selectedCameraType;

	/**
	 * These fields only collect the user's choices; the activity sees none of them until confirm
	 * is pressed.
	 */
	private int selectedFrameIndex;
	private int selectedNumOfSection;
	private int selectedNumOfSplice;
	private int selectedSpliceType;

	public int getSelectedCameraType() {
		return selectedCameraType;
	}

	public void setSelectedCameraType(int selectedCameraType) {
		this.selectedCameraType = selectedCameraType;
	}

	/**
	 * The parent is dereferenced throughout onCreate and the listeners, so it must not be null.
	 */
	public SceneConfigDialog(Context context, Integer style,
			MutilLensCameraActivity parent) {
		super(context, style);

		mContext = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.mParent = parent;
		this.mDialog = this;

	}

	/**
	 * The layout params argument is ignored; this constructor behaves exactly like the
	 * three-argument one.
	 */
	public SceneConfigDialog(Context context, Integer style,
			WindowManager.LayoutParams lp,
			MutilLensCameraActivity parent) {
		this(context, style, parent);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before setContentView, because Android rejects
		// feature requests after content is set. The window is then fixed at 300 by 375 dip.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.scene_config_dialog);
		this.getWindow().setLayout(DisplaySupport.dipToPx(mContext, 300),
				DisplaySupport.dipToPx(mContext, 375));
		// Camera type
		findViewById(R.id.scenedialog_button_template).setTag(0);
		findViewById(R.id.scenedialog_button_template).setOnClickListener(
				mCameraTypeButtonOnClickListener);

		findViewById(R.id.scenedialog_button_splice).setTag(1);
		findViewById(R.id.scenedialog_button_splice).setOnClickListener(
				mCameraTypeButtonOnClickListener);

		selectedCameraType = mParent.getmCameraType();
		// Any type other than 0 is shown as splice. Both switchers start on their first child, so
		// for splice they are advanced once to put the displayed panels in step with the type
		// before any click toggles them.
		if (0 == selectedCameraType) {
			setButtonBackground(R.id.scenedialog_button_template,
					R.drawable.zan_btn1);
		} else {
			setButtonBackground(R.id.scenedialog_button_splice,
					R.drawable.yan_btn1);
			switchToNext(R.id.scenedialog_switcher_middle);
			switchToNext(R.id.scenedialog_switcher_bottom);
		}

		// Splice Type
		findViewById(R.id.scenedialog_button_oritationp).setTag(1);
		findViewById(R.id.scenedialog_button_oritationp).setOnClickListener(
				mSpliceTypeButtonOnClickListener);
		findViewById(R.id.scenedialog_button_oritationl).setTag(0);
		findViewById(R.id.scenedialog_button_oritationl).setOnClickListener(
				mSpliceTypeButtonOnClickListener);
		selectedSpliceType = mParent.getmSpliceType();
		if (0 == selectedSpliceType) {
			findViewById(R.id.scenedialog_button_oritationl)
					.setBackgroundResource(R.drawable.sb_btn1);
		} else {
			findViewById(R.id.scenedialog_button_oritationp)
					.setBackgroundResource(R.drawable.hb_btn1);
		}

		setTextViewBoldStyle(R.id.scenedialog_textview_model);
		setButtonBoldStyle(R.id.scenedialog_button_template);
		setButtonBoldStyle(R.id.scenedialog_button_splice);
		// section number selectors
		RelativeLayout midBorderLayout = (RelativeLayout) findViewById(R.id.scenedialog_layout_numborder);
		RelativeLayout midBorderLayout2 = (RelativeLayout) findViewById(R.id.scenedialog_layout_numborder2);

		int width = DisplaySupport.dipToPx(mContext, 36);
		// One params object, 6 cells of 36 dip wide by 36 dip tall and centred, is handed to both
		// pickers.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width * 6, width);

		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		selectedNumOfSection = mParent.getmNumberOfPuzzle();
		selectedNumOfSplice = mParent.getmNumberOfSplice();
		selectedFrameIndex = mParent.getmTypeIndex();
		
		// The data map is keyed by section count. If it has no entry, sectionList is null and the
		// adapter reports zero cells.
		sectionList = mParent.getDataMap().get(selectedNumOfSection);
		
		
		configLayout = new ConfigNumLayout(mContext, MAX_PUZZLE_NUM,
				selectedNumOfSection, this);
		spliceConfigLayout = new ConfigNumLayout(mContext, MAX_SPLICE_NUM,
				selectedNumOfSplice, this);

		midBorderLayout.addView(configLayout, lp);
		midBorderLayout2.addView(spliceConfigLayout, lp);

		elementListScrollView = (RecyclableHorizontalScrollView) findViewById(R.id.appconfig_scrollview_element);
		elementListScrollView.setAdapter(elementScrollViewAdapter);

		Button cancelBtn = (Button) findViewById(R.id.scenedialog_button_cancel);
		// Cancel sends none of the selections back; the activity only resets its camera.
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mParent.bDialogOpen = false;
				mDialog.dismiss();
				mParent.resetCamera();
			}

		});

		Button confirmBtn = (Button) findViewById(R.id.scenedialog_button_confirm);
		confirmBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mParent.bDialogOpen = false;
				mDialog.dismiss();
				// All five selections go back in one call, including the values for the mode that
				// was not chosen.
				mParent.setSectionAndSectionNum(selectedCameraType,
						selectedNumOfSection, selectedFrameIndex,
						selectedSpliceType, selectedNumOfSplice);
			}

		});
	}

	private void setButtonBackground(Integer id, Integer resId) {
		Button tv = (Button) findViewById(id);
		tv.setBackgroundResource(resId);
	}

	private void setTextViewBoldStyle(Integer id) {
		TextView tv = (TextView) findViewById(id);
		tv.getPaint().setFakeBoldText(true);
	}

	private void setButtonBoldStyle(Integer id) {
		Button tv = (Button) findViewById(id);
		tv.getPaint().setFakeBoldText(true);
	}

	View.OnClickListener mCameraTypeButtonOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int type = (Integer) v.getTag();
			// Clicking the button that is already active changes nothing, so the switchers never
			// get out of step with the type.
			if (type != selectedCameraType) {
				if (0 == type) {
					setButtonBackground(R.id.scenedialog_button_template,
							R.drawable.zan_btn1);
					setButtonBackground(R.id.scenedialog_button_splice,
							R.drawable.appselector_button_splice);

				} else {
					setButtonBackground(R.id.scenedialog_button_template,
							R.drawable.appselector_button_template);
					setButtonBackground(R.id.scenedialog_button_splice,
							R.drawable.yan_btn1);
				}
				selectedCameraType = type;

				// A ViewSwitcher holds two children, so each real change of type flips both panels
				// between the template and splice views.
				switchToNext(R.id.scenedialog_switcher_middle);
				switchToNext(R.id.scenedialog_switcher_bottom);
			}
		}
	};

	View.OnClickListener mSpliceTypeButtonOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int type = (Integer) v.getTag();
			if (type != selectedSpliceType) {
				if (0 == type) {
					setButtonBackground(R.id.scenedialog_button_oritationl,
							R.drawable.sb_btn1);
					setButtonBackground(R.id.scenedialog_button_oritationp,
							R.drawable.appselector_button_oritationp);

				} else {
					setButtonBackground(R.id.scenedialog_button_oritationl,
							R.drawable.appselector_button_oritationl);
					setButtonBackground(R.id.scenedialog_button_oritationp,
							R.drawable.hb_btn1);
				}
				selectedSpliceType = type;
			}
		}
	};
	/**
	 * Each child of the strip is taken to be a cell whose tag is its Integer position. The clicked
	 * cell turns blue, every other cell becomes transparent, and its position becomes the selected
	 * frame.
	 */
	View.OnClickListener frameCellClick = new View.OnClickListener() {
		public void onClick(View v) {
			Object tag = v.getTag();
			for (int i = 0; i < elementListScrollView.getChildCount(); i++) {
				RelativeLayout view = (RelativeLayout) elementListScrollView
						.getChildAt(i);
				if (view.getTag().equals(tag)) {
					view.setBackgroundColor(Color.BLUE);
				} else {
					view.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			selectedFrameIndex = ((Integer) tag).intValue();
		}
	};

	RecyclableHorizontalScrollViewAdapter elementScrollViewAdapter = new RecyclableHorizontalScrollViewAdapter() {

		// For example, a list of 6 models gives 4 cells, positions 0 to 3.
		public int getCount() {
			if (null == sectionList) {
				return 0;
			} else {
				
				// the last two entries are not listed
				return sectionList.size() - 2;
			}
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public int getItemWidth(int position) {
			return DisplaySupport.dipToPx(mContext, 71);
		}

		// A new cell is inflated, sized to 61 dip square and given the click listener only when no
		// recycled view is offered. Background, tag and thumbnail are set again on every call
		// because a recycled view still shows an old position.
		public View getView(int position, View convertView, ViewGroup parent) {
			if (null == convertView) {
				convertView = inflater.inflate(R.layout.frame_selection_cell,
						null);
				int width = DisplaySupport.dipToPx(mContext, 61);

				LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(width, width);
				convertView.setLayoutParams(pa);

				convertView.setOnClickListener(frameCellClick);
				convertView.setFocusable(true);
			}

			if (selectedFrameIndex == position) {
				convertView.setBackgroundColor(Color.BLUE);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}

			// The tag is the cell position. frameCellClick compares it with the other
			// children's tags and stores it as selectedFrameIndex, so the tag must stay an
			// Integer.
			convertView.setTag(position);

			ModelPositionDO res = sectionList.get(position);

			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.appconfig_imageview_grid);
			// The asset path comes from the model id, so id 12 loads thumbnail/12.jpg. If the
			// asset is missing or cannot be decoded, the drawable wraps a null bitmap.
			imageView.setBackgroundDrawable(new BitmapDrawable(
					getImageFromAssetsFile(mContext, "thumbnail/" + res.getId() + ".jpg")));

			return convertView;
		}
	};

	/**
	 * Returns null when the asset cannot be opened, after printing the stack trace, and also when
	 * BitmapFactory cannot decode the stream.
	 */
	private Bitmap getImageFromAssetsFile(Context context, String fileName) {
		Bitmap image = null;
		AssetManager am = context.getResources().getAssets();
		try {
			InputStream is = am.open(fileName);
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return image;
	}

	/**
	 * Swaps in the models for the new count, moves the selection back to the first frame, scrolls
	 * the strip to its start and asks the adapter to rebuild its cells. selectedNumOfSection is
	 * not changed here; setSectionNum does that separately.
	 */
	public void setSectionList(int num) {
		sectionList = mParent.getDataMap().get(num);
		selectedFrameIndex = 0;
		elementListScrollView.scrollTo(0, 0);
		elementScrollViewAdapter.notifyDataSetChanged();
	}

	public void setSectionNum(int num) {
		selectedNumOfSection = num;
	}

	/**
	 * The id must name a ViewSwitcher in the content view, or the cast fails.
	 */
	private void switchToNext(int id) {
		ViewSwitcher vs = (ViewSwitcher) findViewById(id);
		vs.showNext();
	}

	@Override
	public void setSpliceSectionNum(int num) {
		selectedNumOfSplice = num;
	}

	/**
	 * Declares, with the same signatures, the confirm and reset calls that the dialog makes on its
	 * parent.
	 */
	public static interface CallhConfigSectionIndex {
		public void setSectionAndSectionNum(int type, int num, int model,
				int spliceType,int spliceNum);

		public void resetCamera();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key resets the camera like cancel. The super call still handles the key and
		// closes the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mParent.bDialogOpen = false;
			mParent.resetCamera();
		}
		
		return super.onKeyDown(keyCode, event);
	}

	protected void onStop() {
		super.onStop();

		// System.gc is only a request to the runtime and may have no effect.
		System.gc();
	}

}
