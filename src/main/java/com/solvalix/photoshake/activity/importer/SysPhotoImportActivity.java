/*
 * Shows a grid of MediaStore thumbnails for the image IDs passed in the launching intent and lets
 * the user pick photos into the shared PhotoPickManager singleton. Each pick also appears in a
 * strip of rows that have remove buttons. Grid thumbnails load on worker threads and come back to
 * the UI through per-cell Handlers. Loading is skipped while the grid scrolls (ImageAdapter.mBusy)
 * and resumed through setImages once scrolling stops. The create button copies the picked files to
 * a temp folder, caches their path list, builds the collage photos in CreateLoader, then starts
 * the editor and reads its editor type back in onActivityResult.
 */
package com.solvalix.photoshake.activity.importer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvalix.common.service.BaseFileService;
import com.solvalix.common.service.BaseImageService;
import com.solvalix.common.struct.TPSize;
import com.solvalix.common.util.SHInterfaceUtility;
import com.solvalix.common.util.Utility;
import com.solvalix.photoshake.PhotoShakeApplication;
import com.solvalix.photoshake.activity.editor.PhotoShakeEditorActivity;
import com.solvalix.photoshake.config.CacheInfo;
import com.solvalix.photoshake.config.CacheMode;
import com.solvalix.photoshake.constant.CollageConstant;
import com.solvalix.photoshake.data.PhotoPickManager;
import com.github.droidfu.activities.BetterActivityHelper;
import com.github.droidfu.support.DisplaySupport;
import com.raldefen.android.fotolrcs.util.CommonUtility;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

/**
 * Implements OnItemClickListener so that grid taps reach onItemClick, which runs the whole
 * pick-and-validate flow.
 */
public class SysPhotoImportActivity extends Activity implements
		AdapterView.OnItemClickListener {
	/**
	 * Shared preference-style store; createButtonClick writes the comma-separated temp path list
	 * and a boolean flag into it.
	 */
	private CacheInfo cacheInfo;
	// 显示图片的gridview
	private GridView sdcardImages;
	// 显示图片的数组列表
	private ArrayList<LoadedImage> photos = new ArrayList<LoadedImage>();
	// 选中图片的列表
	private LinearLayout selectedListLayout;
	// 选中图片路径的列表
	private List<String> pickedPhotoPath = new ArrayList<String>();
	// 显示的图片的id列表
	private List<Integer> imageIDs;
	// 显示图片的Adapter
	private ImageAdapter imageAdapter;
	// 显示图片集合名称的TextView
	private TextView titleTextView;

	private Context mContext;
	/**
	 * Read from the "direct-photo-edit" extra and forwarded to the editor only when true.
	 */
	boolean bDirect;
	// 最宽和最高比例的极限
	private static int MAX_WIDTH_DIV_HEIGHT = 8;
	// 删除按钮的点击事件
	private View.OnClickListener removeButtonClick = new View.OnClickListener() {
		// The button's tag is the photo path set when its row was built, and the button's parent
		// is that row, so both the manager entry and the row are removed from one click.
		public void onClick(View v) {

			// 在PhotoPickManager 列表中移除删除的图片
			String path = (String) v.getTag();
			PhotoPickManager.getInstance().removePickedPhoto(path);

			// 移除选中的图片列表中的图片
			selectedListLayout.removeView((View) v.getParent());
			// 更新选中图片个数的提示语
			updateTextView();
		}
	};
	/**
	 * Comma-separated list of the paths handed to the editor, rebuilt from empty on every create
	 * click.
	 */
	private String cache_pathlist;

	/**
	 * The intent extras must be read before setupViews, because the adapter's getCount reads
	 * imageIDs. titleTextView is only assigned inside setupViews, so the title can only be set
	 * afterwards.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SHInterfaceUtility.setToFullScreen(this);
		setContentView(R.layout.sys_photo_import_activity);
		mContext = this;

		// 是否直接编辑
		bDirect = getIntent().getBooleanExtra("direct-photo-edit", false);
		cacheInfo = new CacheInfo(this);
		cache_pathlist = new String();
		// 取得集合名和集合中图片的id的列表
		Intent intent = getIntent();
		// Grid positions index straight into this list, so position N in the grid is the
		// MediaStore image with ID imageIDs.get(N).
		imageIDs = intent.getIntegerArrayListExtra("PHOTO_SELECT_FOLDER_IMAGE_ID_LIST_KEY");

		setupViews();
		titleTextView.setText(intent.getStringExtra("PHOTO_SELECT_FOLDER_NAME_KEY"));
	}

	protected void onResume() {
		super.onResume();
		// 更新imageAdapter来刷新图片的显示
		if (imageAdapter != null) {
			// Makes the grid call getView again for the visible cells, reloading thumbnails that
			// onPause recycled.
			imageAdapter.notifyDataSetChanged();
		}
		Utility.gc();
	}

	/**
	 * Releases the bitmaps still held by the visible grid cells, the same way onPause does.
	 */
	protected void onDestroy() {
		super.onDestroy();

		GridView grid = sdcardImages;
		int count = grid.getChildCount();
		for (int i = 0; i < count; i++) {
			ImageView v = (ImageView) grid.getChildAt(i);
			if (v != null) {
				if (v.getDrawable() != null) {

					((BitmapDrawable) v.getDrawable()).setCallback(null);
					Bitmap bmp = ((BitmapDrawable) v.getDrawable())
							.getBitmap();
					if (bmp != null && !bmp.isRecycled()) {
						bmp.recycle();
						v.setImageBitmap(null);
					}
				}
			}
		}
		Utility.gc();
	}

	/**
	 * The progress dialog is dismissed first so it does not outlive the paused window.
	 */
	protected void onPause() {
		if (progressBar!=null) 
			progressBar.dismiss();
		
		super.onPause();

		/********回收大内存***********/
		GridView grid = sdcardImages;
		int count = grid.getChildCount();
		for (int i = 0; i < count; i++) {
			ImageView v = (ImageView) grid.getChildAt(i);
			if (v != null) {
				if (v.getDrawable() != null) {

					((BitmapDrawable) v.getDrawable()).setCallback(null);
					Bitmap bmp = ((BitmapDrawable) v.getDrawable())
							.getBitmap();
					// The bitmap is recycled only if nobody recycled it earlier, and the view is
					// then cleared so it never draws a recycled bitmap.
					if (bmp != null && !bmp.isRecycled()) {
						bmp.recycle();
						v.setImageBitmap(null);
					}
				}
			}
		}

		// Also drops every bitmap kept in photos and empties the list, so a later resume starts
		// with no cached LoadedImage objects.
		for (LoadedImage image : photos) {
			image.path = null;
			if (image.mBitmap != null && !image.mBitmap.isRecycled()) {
				image.mBitmap.recycle();
				image.mBitmap = null;
			}
		}

		photos.clear();

		Utility.gc();
	}

	private ProgressBar loadingPregressBar;
	/**
	 * Created lazily on the first create click and reused after that; CreateLoader dismisses it
	 * when it finishes.
	 */
	ProgressDialog progressBar=null;
	/**
	 * Wires the grid, its scroll listener, the adapter and both buttons. If the manager already
	 * holds picks, for example on re-entering this screen, it copies their paths and starts
	 * LoadExistedPickList to rebuild the selected strip.
	 */
	private void setupViews() {
		
		LinearLayout root = (LinearLayout) findViewById(R.id.root_layout);
		root.setBackgroundDrawable( ((PhotoShakeApplication)getApplication()).background);

		loadingPregressBar = (ProgressBar) findViewById(R.id.loadingPregressBar);
		titleTextView = (TextView) findViewById(R.id.titleTextView);

		sdcardImages = (GridView) findViewById(R.id.sdcard);

		// 为gridView添加滚动事件，这里主要是控制图片的显示，当快速滚动时，可以设置为空图片
		// 通过imageAdapter的mBusy标志来实现
		sdcardImages
				.setOnScrollListener(new AbsListView.OnScrollListener() {
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						// Touch scrolling and flinging set mBusy so that getView starts no
						// threads. Going idle clears it and calls setImages, which loads the cells
						// that getView skipped.
						switch (scrollState) {
						case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
							imageAdapter.mBusy = false;

							// 这个调用的作用就是可以使得之后滚动列表时快速滚动也能够正常显示图片
							imageAdapter.setImages(view);

							break;
						case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
							imageAdapter.mBusy = true;
							break;
						case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
							imageAdapter.mBusy = true;
							break;
						}
					}

					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
					}

				});
		sdcardImages.setClipToPadding(true);
		sdcardImages.setOnItemClickListener(this);
		imageAdapter = new ImageAdapter(getApplicationContext());
		sdcardImages.setAdapter(imageAdapter);

		// 用来存放选中图片的列表
		selectedListLayout = (LinearLayout) findViewById(R.id.selected_image_list_linearlayout);

		// 显示可选择图片数量的TextView
		updateTextView();
		// 重置按钮
		Button resetButton = (Button) findViewById(R.id.button1);
		resetButton.setOnClickListener(resetButtonClick);

		// 创建按钮
		Button createButton = (Button) findViewById(R.id.button2);
		createButton.setOnClickListener(createButtonClick);

		// pickedPhotoPath is cleared first so a second setupViews call cannot duplicate entries
		// before the background load reads it.
		if (PhotoPickManager.getInstance().size() > 0) {
			pickedPhotoPath.clear();
			// 重进时，重新载入已选中的图片
			for(PhotoPickManager.PickedPhoto photo : PhotoPickManager.getInstance().getPickedPhotos())
				pickedPhotoPath.add(photo.getPath());
			
			new LoadExistedPickList().execute();
		}
	}

	// 添加图片到图片数组，更新Adapter显示
	private void addImage(LoadedImage... value) {
		for (LoadedImage image : value) {
			imageAdapter.addPhoto(image);
			imageAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Wraps the bitmap of each visible grid cell in a LoadedImage array that is kept across a
	 * configuration change.
	 */
	public Object onRetainNonConfigurationInstance() {
		GridView grid = sdcardImages;
		final int count = grid.getChildCount();
		final LoadedImage[] list = new LoadedImage[count];

		for (int i = 0; i < count; i++) {
			final ImageView v = (ImageView) grid.getChildAt(i);
			list[i] = new LoadedImage(
					((BitmapDrawable) v.getDrawable()).getBitmap());
		}

		return list;
	}

	/**
	 * addImage(int) adds the photo to the manager before the GIF and aspect-ratio checks run, so
	 * each rejecting branch must remove that path again or the pick count would stay too high.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (PhotoPickManager.getInstance().size() < PhotoPickManager
				.getInstance().MAX_PICK_PHOTO_SIZE(this)) {
			// Boxed Integer taken from the ID list; it is unboxed into addImage(int).
			Integer imageID = imageIDs.get(position);
			String path = addImage(imageID);
			// 文件存在
			if (path != null) {
				// 添加选中图片到列表中显示
				View view = RelativeLayout.inflate(this,
						R.layout.photo_select_item, null);
				if (view != null) {
					// Lower-casing first means ".GIF" and ".Gif" are rejected as well.
					String lowcasePath = path.toLowerCase();
					if (lowcasePath.endsWith(".gif")) {
						PhotoPickManager.getInstance().removePickedPhoto(path);
						AlertDialog gifDialog = new AlertDialog.Builder(view
								.getContext()).create();
						String alertText = getString(R.string.not_support_Format);
						gifDialog.setButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						gifDialog.setTitle(alertText);
						gifDialog.show();
					} else {
						ImageView iv = (ImageView) view
								.findViewById(R.id.imageView1);

						ExifInterface exif = null;
						try {
							exif = new ExifInterface(path);
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (exif != null && exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH) != null
								&& exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH) != null) {
							// Width and height come from the EXIF tags, not from decoding the
							// file. Their ratio decides whether the photo is accepted; a file
							// without them is accepted unchecked.
							int width = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
							int height = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
							
							// Example: 4000x500 gives 8.0, which is >= 8, so the photo is refused
							// as too long. 500x4000 gives 0.125, which is <= 1/8, so it is refused
							// as too tall. 3000x400 gives 7.5 and is accepted.
							float sf = ((float)width)/((float)height);
							if (sf >= MAX_WIDTH_DIV_HEIGHT || sf <=(float)(1.0/MAX_WIDTH_DIV_HEIGHT)) {
								// 从列表中移除
								PhotoPickManager.getInstance().removePickedPhoto(path);
								
								// 对于宽度过长需要提示信息
								AlertDialog dialog = new AlertDialog.Builder(
										view.getContext()).create();

								String alertText = new String();
								if (sf>= MAX_WIDTH_DIV_HEIGHT) {
									alertText = getString(R.string.pic_too_long);
								}
								else {
									alertText = getString(R.string.pic_too_height);
								}
								dialog.setButton(getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});
								dialog.setTitle(alertText);

								dialog.show();
								// Returning here leaves the row unadded and the counter unchanged,
								// since the pick was already removed.
								return;
							}
						}
						
						if (imageID != null) {
							// This thumbnail is fetched synchronously on the UI thread at
							// MICRO_KIND, unlike the grid cells, which use worker threads.
							Drawable drawable = new BitmapDrawable(MediaStore.Images.Thumbnails
									.getThumbnail(getContentResolver(), imageID, MediaStore.Images.Thumbnails.MICRO_KIND, null));
							iv.setImageDrawable(drawable);
						}
						

						Button removeButton = (Button) view
								.findViewById(R.id.button1);
						// The tag carries the path that removeButtonClick later passes to
						// removePickedPhoto.
						removeButton
								.setTag(path);
						removeButton.setOnClickListener(removeButtonClick);
						selectedListLayout.addView(view);

						updateTextView();
					}
				}
			}
		}
		else {
			// Shown when the pick count has already reached the limit; the message is formatted
			// with that limit.
			SHInterfaceUtility.simpleDialog(this,
					getString(R.string.warning), String.format(getString(R.string.max_photos_pick_alert_msg),PhotoPickManager.getInstance().MAX_PICK_PHOTO_SIZE(this)));
		}
	}

	/**
	 * 添加选中图片到PhotoPickManager中
	 * 
	 * @param imageid
	 */
	private String addImage(int imageid) {
		// 按id取到MediaStore.Image的Uri
		Uri uri = Uri.withAppendedPath(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + imageid);
		// Queries the single-row content URI for this ID, and the DATA column of its first row
		// gives the file path.
		ContentResolver cr = getContentResolver();
		Cursor cursor = cr.query(uri, null, null, null, null);
		
		String path = null;

		// With no row, path stays null, nothing is added to the manager, and the missing-file
		// dialog below is shown.
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			
			// 添加到选中列表
			PhotoPickManager.getInstance().addPickedPhoto(path, this);
		}
		if (cursor != null)
			cursor.close();
		// If the row exists but the file is gone, the manager entry just added is removed and null
		// is returned, so onItemClick stops without adding a row.
		if (path == null || !BaseFileService.isItemExisted(path)) {
			if (path != null)
				PhotoPickManager.getInstance().removePickedPhoto(path);
			path = null;
			// 选中的文件不存在
			SHInterfaceUtility.simpleDialog(this,
					getString(R.string.warning),
					getString(R.string.selected_photo_not_existed_err));
		}
		return path;
	}

	/**
	 * 更新TextView
	 */
	private void updateTextView() {
		// 显示最多选择图片数量的
		TextView textview = (TextView) findViewById(R.id.textView1);
		// 更新多余的图片数量提示
		int leftCount = PhotoPickManager.getInstance().MAX_PICK_PHOTO_SIZE(this)
				- PhotoPickManager.getInstance().size();
		// Example: with a limit of 9 and 3 picks the text shows 6 remaining.
		textview.setText(String.format(getString(R.string.photos_left),
				leftCount));
	}

	// 从编辑页面取回编辑类型
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reset first, so a cancelled or unrelated result falls back to the template path in
		// CreateLoader.
		editType = 0;

		// editType is set only by an OK result from the editor request; any other result keeps the
		// 0 assigned above.
		if (RESULT_OK == resultCode) {
			if (CREATE_EDITOR_ACTIVITY == requestCode) {
				editType = data.getIntExtra("currentEditorType", 0);
			}
		}
	}

	/**
	 * Request code that links the editor's result back to onActivityResult.
	 */
	private static final int CREATE_EDITOR_ACTIVITY = 1001;
	// 由重置按钮产生的Dialog的ID号
	private final int RESET_ALERT_DIALOG_ID = 1;
	// 重置按钮的点击时间相应
	private View.OnClickListener resetButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			// The confirm dialog is shown only when there is something to clear.
			if (PhotoPickManager.getInstance().size() > 0) {
				showDialog(RESET_ALERT_DIALOG_ID);
			}
		}
	};

	/**
	 * Builds the collage photos off the UI thread, then starts the editor. It relies on
	 * progressBar having been created by createButtonClick before execute.
	 */
	class CreateLoader extends AsyncTask<Object, Object, Object> {
		protected Object doInBackground(Object... params) {
			// The free editor type builds free-layout photos. Any other value builds template photos.
			if (editType==PhotoShakeEditorActivity.EDITOR_TYPE_FREE) {
				PhotoPickManager.getInstance().createFreeMakePhotos(null,
						SysPhotoImportActivity.this);
			} else {
				PhotoPickManager.getInstance().createModelMakePhotos(null,
						SysPhotoImportActivity.this);
			}

			return null;
		}

		protected void onPostExecute(Object result) {
			// Runs on the UI thread after doInBackground, so dismissing the dialog and starting
			// the activity here is allowed.
			progressBar.dismiss();
			Intent intent = new Intent(SysPhotoImportActivity.this,
					PhotoShakeEditorActivity.class);
			if (bDirect) {
				intent.putExtra("direct-photo-edit", bDirect);
			}
			
			// 根据缓存中的编辑模式设置编辑页面的类型
			CacheMode cacheMode = new CacheMode(getApplicationContext());
			// The editor type is sent only when a mode is cached. A cached template mode sends the
			// grid type, any other cached mode the free type.
			if (cacheMode.getString(CollageConstant.COLLAGE_CACHE_MODE_MODEL) != null) {
				// The cached string is read twice; the null check above keeps the equals call from
				// being made on null.
				if (cacheMode.getString(CollageConstant.COLLAGE_CACHE_MODE_MODEL).equals(CollageConstant.COLLAGE_CACHE_MODE_MODEL_MODEL)) {
					// 模板模式
					intent.putExtra("currentEditorType", PhotoShakeEditorActivity.EDITOR_TYPE_GRID);
				}
				else {
					// 自由模式
					intent.putExtra("currentEditorType", PhotoShakeEditorActivity.EDITOR_TYPE_FREE);	
				}
			}
			
			// 直接创建新的Activity，不需要已有的activity
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// 返回值从编辑页面带回编辑类型
			startActivityForResult(intent, CREATE_EDITOR_ACTIVITY);
		}
	}
	/**
	 * Written in onActivityResult and read by CreateLoader on its background thread.
	 */
	int editType = 0;
	// 创建按钮的点击事件处理
	private View.OnClickListener createButtonClick = new View.OnClickListener() {
		// Each pick is copied to the temp folder as file1, file2 and so on in pick order; if a
		// copy fails, the original path is listed instead. Example: three picks where only the
		// second copy fails give "<temp>file1,<original2>,<temp>file3".
		public void onClick(View v) {

			List<PhotoPickManager.PickedPhoto> pickedPhotos = PhotoPickManager.getInstance()
					.getPickedPhotos();
			int index = 1;
			cache_pathlist = new String();
			for (PhotoPickManager.PickedPhoto photo : pickedPhotos) {
				// 文件列表的缓存
				cacheInfo.saveBoolean(
						CollageConstant.CAMERA_PHOTO_CACHE_EXIT_NOCREATE, false);

				String newpath = CollageConstant.SDCARD_COLLAGE_LASTOPR_TEMP_FOLDER_NAME
						+ "file" + index;

				// 复制每个文件到临时文件夹
				if (CommonUtility.copyFileTo(photo.getPath(), newpath)) {
					if (cache_pathlist.length() == 0) {
						cache_pathlist += newpath;
					} else {
						cache_pathlist += "," + newpath;
					}
				} else {
					if (cache_pathlist.length() == 0) {
						cache_pathlist += photo.getPath();
					} else {
						cache_pathlist += "," + photo.getPath();
					}
				}
				index++;
			}

			// The list is saved even when the creation below is refused for having too few photos.
			cacheInfo.saveString(
					CollageConstant.CAMERA_PHOTO_CACHE_NAME, // 临时照片列表
					cache_pathlist);

			// Creation needs at least two picks; one or none only shows a warning.
			if (PhotoPickManager.getInstance().size() > 1) {

				if (progressBar==null) {
					progressBar = SHInterfaceUtility.showProgressDialog(
							SysPhotoImportActivity.this, null,
							getString(R.string.processing));
				}
				else {
					progressBar.show();
				}
				new CreateLoader().execute();
			} else {
				SHInterfaceUtility.simpleDialog(SysPhotoImportActivity.this,
						getString(R.string.warning),
						getString(R.string.min_photos_pick_alert_msg));
			}
		}
	};

	/**
	 * The Activity caches dialogs made here by ID, so the reset dialog is built once and reused on
	 * later showDialog calls.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case RESET_ALERT_DIALOG_ID:
			dialog = BetterActivityHelper.newYesNoDialog(
					this,
					getString(R.string.warning),
					getString(R.string.reset_alert_msg),
					android.R.drawable.ic_dialog_alert,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 用户选择是
							if (DialogInterface.BUTTON_POSITIVE == which) {
								// 清空
								PhotoPickManager.getInstance().clear();
								selectedListLayout.removeAllViews();
								updateTextView();
							}
						}
					});
			break;
		default:
			break;
		}

		return dialog;
	}

	// 用来显示图片的Adapter
	class ImageAdapter extends BaseAdapter {

		/**
		 * The application context passed in setupViews, used to create the grid's ImageViews.
		 */
		private Context mContext;
		/**
		 * Set by the scroll listener; while true, getView and setImages start no thumbnail
		 * threads.
		 */
		public boolean mBusy = false;

		public ImageAdapter(Context context) {
			this.mContext = context;
		}

		// add an image
		public void addPhoto(LoadedImage photo) {
			photos.add(photo);
		}

		public int getCount() {
			// The grid size equals the number of IDs passed in the intent, not the size of photos.
			return imageIDs.size();
		}

		public Object getItem(int position) {
			return imageIDs.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * New cells are 70dp squares with a gray background and center-crop scaling; recycled
		 * cells are reused as they are. The image is cleared first so a recycled cell does not
		 * show its previous thumbnail while the new one loads.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = new ImageView(mContext);
				convertView.setLayoutParams(new GridView.LayoutParams(
						DisplaySupport.dipToPx(SysPhotoImportActivity.this, 70),
						DisplaySupport.dipToPx(SysPhotoImportActivity.this, 70)));
				convertView.setBackgroundColor(Color.GRAY);
				((ImageView) convertView).setScaleType(ImageView.ScaleType.CENTER_CROP);
				convertView.setTag(String.valueOf(position));
			} 

			final ImageView imageView = (ImageView) convertView;
			imageView.setImageBitmap(null);
			final Integer pos = position;

			// 在主线程中显示后台线程取得的缩略图
			final Handler handler = new Handler() {
				public void handleMessage(Message message) {
					super.handleMessage(message);
					// A cell can be recycled for another position before the thread finishes, so
					// the thumbnail is applied only if the view still shows pos.
					if (sdcardImages.getPositionForView(imageView) == pos)
						imageView.setImageDrawable((Drawable) (message.obj));
				}
			};

			if (!mBusy) {
				Thread thread = new Thread() {
					public void run() {
						Integer imageID = imageIDs.get(pos);
						Drawable drawable = new BitmapDrawable(MediaStore.Images.Thumbnails
								.getThumbnail(getContentResolver(), imageID, MediaStore.Images.Thumbnails.MICRO_KIND, null));
						
						Message message = handler.obtainMessage();
						message.obj = drawable;
						handler.sendMessage(message);
					}
				};
				thread.start();
			}
			// An Integer tag marks the cell as needing a load; setImages reads it back with
			// parseInt on its toString.
			imageView.setTag(pos);
			return convertView;
		}

		/**
		 * Reloads each visible cell that still carries a position tag, using the same thread and
		 * Handler pattern as getView. It then clears the tag so the cell is not loaded again until
		 * getView tags it anew.
		 */
		public void setImages(AbsListView absview) {
			int count = absview.getChildCount();
			for (int i = 0; i < count; i++) {
				final ImageView imageView = (ImageView) absview.getChildAt(i);
				if (imageView.getTag() != null) {

					final int pos = Integer.parseInt(imageView.getTag()
							.toString());
					final Handler handler = new Handler() {
						public void handleMessage(Message message) {
							super.handleMessage(message);
							if (sdcardImages.getPositionForView(imageView) == pos)
								imageView.setImageDrawable((Drawable) (message.obj));
						}
					};
					if (!mBusy) {
						Thread thread = new Thread() {
							public void run() {
								final Integer imageID = imageIDs.get(pos);
								Drawable drawable = new BitmapDrawable(MediaStore.Images.Thumbnails
										.getThumbnail(getContentResolver(), imageID, MediaStore.Images.Thumbnails.MICRO_KIND, null));

								Message message = handler.obtainMessage();
								message.obj = drawable;
								handler.sendMessage(message);
							}
						};
						thread.start();
					}
					imageView.setTag(null);
				}
			}
		}
	}

	/**
	 * class for manage loaded image in memory
	 * 
	 */
	private static class LoadedImage {

		/**
		 * Bitmap that onPause recycles and nulls for entries held in photos.
		 */
		Bitmap mBitmap;

		/**
		 * Photo path carried to the strip row's remove button; null for grid snapshots.
		 */
		String path;
		LoadedImage(Bitmap bitmap) {
			mBitmap = bitmap;
		}

		
		LoadedImage(Bitmap bitmap, String path) {
			mBitmap = bitmap;
			this.path = path;
		}
		
		
		public Bitmap getBitmap() {
			return mBitmap; 
		}
		
		public String getPath() {
			return path;
		}
		
	}

	/**
	 * Decodes each restored pick at 100x100 in the background. Files that throw
	 * FileNotFoundException or decode to null are skipped, and each success is published so the UI
	 * thread adds its row at once.
	 */
	class LoadExistedPickList extends AsyncTask<Object, LoadedImage, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			Bitmap bitmap = null;
			BaseImageService imageService = new BaseImageService(SysPhotoImportActivity.this);
			TPSize size = new TPSize(100, 100);
			for (String path : pickedPhotoPath) {	
				bitmap = null;
				try {
					bitmap = imageService.decodeImageFile(path, size);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				if (bitmap !=null) {
					publishProgress(new LoadedImage(bitmap, path));
				}
			}
			
			return null;
		}

		@Override
		protected void onProgressUpdate(LoadedImage... values) {
			// onProgressUpdate runs on the UI thread, which addExistedPhotos needs in order to add
			// views.
			addExistedPhotos(values);
		}

	}

	// 在列表中添加显示已有的选中列表
	private void addExistedPhotos(LoadedImage... value) {
		// Builds the same row layout as onItemClick, tagging the remove button with the path and
		// leaving the image empty when the bitmap is already recycled.
		for (LoadedImage image : value) {
			// 添加选中图片到列表中显示
			View view = RelativeLayout.inflate(this, R.layout.photo_select_item, null);
			if (view != null) {
				ImageView iv = (ImageView) view.findViewById(R.id.imageView1);
				if (!image.getBitmap().isRecycled()) {
					iv.setImageBitmap(image.getBitmap());
				}

				Button removeButton = (Button) view
						.findViewById(R.id.button1);
				removeButton
						.setTag(image.getPath());
				removeButton.setOnClickListener(removeButtonClick);
				selectedListLayout.addView(view);

				updateTextView();
			}
		}
	}
}
