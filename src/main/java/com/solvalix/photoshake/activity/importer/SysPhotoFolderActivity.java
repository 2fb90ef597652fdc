/*
 * Shows the device's image folders as a grid, each cell with the thumbnail of the folder's first
 * image and its image count, and sends a tapped folder's image ids to SysPhotoImportActivity for
 * picking. loadImages reads the media store, groups adjacent rows that share a parent directory
 * into SysFolder entries, and stores them in sysFolders, which ImageAdapter reads directly.
 * Thumbnails are decoded on worker threads and posted back to the UI thread through Handlers. No
 * thumbnails load while the grid scrolls; they load when it goes idle. onPause recycles the shown
 * bitmaps and drops sysFolders, and later resumes rebuild it. A back press saves the picked
 * photos' paths to the cache, and a later direct-edit launch reads them back into
 * PhotoPickManager.
 */
package com.solvalix.photoshake.activity.importer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Thumbnails;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvalix.common.manager.KeyCursorManager;
import com.solvalix.common.util.SHInterfaceUtility;
import com.solvalix.photoshake.PhotoShakeApplication;
import com.solvalix.photoshake.activity.PhotoShakeActivity;
import com.solvalix.photoshake.config.CacheInfo;
import com.solvalix.photoshake.constant.CollageConstant;
import com.solvalix.photoshake.data.PhotoPickManager;
import com.raldefen.android.fotolrcs.util.CommonUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

/**
 * When the import screen returns picked image ids, they are copied into this screen's own
 * launching intent and returned with RESULT_OK.
 */
public class SysPhotoFolderActivity extends Activity implements OnItemClickListener{

	/**
	 * The folder image id list and folder name are sent to the import screen, and the import image
	 * id list comes back in its result.
	 */
	public static final String PHOTO_SELECT_FOLDER_IMAGE_ID_LIST_KEY = "PHOTO_SELECT_FOLDER_IMAGE_ID_LIST_KEY";
	public static final String PHOTO_SELECT_FOLDER_NAME_KEY = "PHOTO_SELECT_FOLDER_NAME_KEY";
	public static final String PHOTO_SELECT_IMPORT_IMAGE_ID_LIST_KEY = "PHOTO_SELECT_IMPORT_IMAGE_ID_LIST_KEY";
	private GridView photoFolders;	
	private ProgressBar loadingPregressBar;
	private List<SysFolder> sysFolders;
	private ImageAdapter imageAdapter;
	/**
	 * Runs the media query under the key "Categories" and is cleared in onDestroy.
	 */
	KeyCursorManager fCursorManager = null;
	/**
	 * True from onCreate until the first onPause or onStop, so the first onResume does not load
	 * the folders a second time.
	 */
	private boolean bFirst;
	/**
	 * Read from the "direct-photo-edit" extra; when set, cached paths are reloaded into
	 * PhotoPickManager and the flag is forwarded to the import screen.
	 */
	private boolean bDirect;

	/**
	 * Read from the "add-button" extra; when false, a back press also sets the cache exit flag and
	 * clears the picked photos.
	 */
	private boolean bAddPic;

	private CacheInfo cacheInfo;
	/**
	 * Comma-joined photo paths, read from and written to the CAMERA_PHOTO_CACHE_NAME entry.
	 */
	private String cache_pathlist;
	/**
	 * Request code that onActivityResult uses to recognise the import screen's result.
	 */
	private final int PHOTO_SELECT_FOLDER = 999;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SHInterfaceUtility.setToFullScreen(this);
		setContentView(R.layout.sys_photo_folder_activity);		
		fCursorManager = new KeyCursorManager(this);	
		
		cacheInfo = new CacheInfo(this);
		bDirect= getIntent().getBooleanExtra("direct-photo-edit", false);
		bAddPic= getIntent().getBooleanExtra("add-button", false);
		// Replaces the picked set with the cached paths so a direct edit resumes with them; a
		// missing or empty cache leaves the current picks untouched.
		if (bDirect) {
			cache_pathlist = cacheInfo.getString(CollageConstant.CAMERA_PHOTO_CACHE_NAME);
			if (cache_pathlist != null && cache_pathlist.length() > 0) {
				String[] patharr = cache_pathlist.split(",");
				PhotoPickManager manager = PhotoPickManager.getInstance();
				manager.clearPhotos();
				for (String photoPath : patharr) {
					manager.addPickedPhoto(photoPath, this);
				}
			}
		}
		sysFolders = new ArrayList<SysFolder>();
		bFirst = true;
		
		// loadImages runs before setupViews, so the adapter created there sees the filled list on
		// its first layout.
		loadImages();
		setupViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
		
		// onPause sets sysFolders to null, so it must exist again before loadImages adds to it.
		if(sysFolders == null){
			sysFolders = new ArrayList<SysFolder>();
		}		
		// Skipped on the first resume because onCreate already loaded the folders; later resumes
		// rebuild the list that onPause emptied and then refresh the grid.
		if(!bFirst){
			loadImages();
			if(imageAdapter != null){
				imageAdapter.notifyDataSetChanged();
			}			
		}		
		System.gc();
		Runtime.getRuntime().gc();
	}

	@Override
	protected void onPause() {		
		super.onPause();
		
		// Releases the thumbnail bitmaps of the cells now on screen; the casts hold because
		// getView only sets BitmapDrawable instances.
		GridView grid = photoFolders;
		int count = grid.getChildCount();
		
		for (int i = 0; i < count; i++) {
			ImageView v = (ImageView) grid.getChildAt(i).findViewById(R.id.imageView1);
			if (v != null) {		
				//如果不加这个，就内存泄露 
				if(v.getDrawable()!=null){
					((BitmapDrawable) v.getDrawable()).setCallback(null);
					if(((BitmapDrawable) v.getDrawable()).getBitmap() != null)
						((BitmapDrawable) v.getDrawable()).getBitmap().recycle();
					
				}
				// Empties the view so it does not try to draw a recycled bitmap when it is shown
				// again.
				v.setImageBitmap(null);
			}
		}
		
		// A preview bitmap is released only if it is not already recycled; folder names and paths
		// are dropped as well.
		for(SysFolder folder : sysFolders){
			folder.setFolderName(null);
			folder.setFplderPath(null);
			Bitmap bmp = folder.getPreviewImage();
			if( bmp != null){
				if( !bmp.isRecycled()){
					bmp.recycle();
					folder.setPreviewImage(null);
				}
			}
		}
		sysFolders.clear();
		
		if( sysFolders != null){
			sysFolders.clear();
			sysFolders= null;
		}
		// Makes the next onResume reload the list that was just discarded.
		bFirst = false;
		System.gc();
		Runtime.getRuntime().gc();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		System.gc();
		Runtime.getRuntime().gc();
		bFirst = false;	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycles the on-screen bitmaps as onPause does, but the views keep their drawables; the
		// cursor manager's queries are cleared afterwards.
		GridView grid = photoFolders;
		int count = grid.getChildCount();
		
		for (int i = 0; i < count; i++) {
			ImageView v = (ImageView) grid.getChildAt(i).findViewById(R.id.imageView1);
			if (v != null) {		
				//如果不加这个，就内存泄露 
				if(v.getDrawable()!=null){
					((BitmapDrawable) v.getDrawable()).setCallback(null);
					if(((BitmapDrawable) v.getDrawable()).getBitmap() != null)
						((BitmapDrawable) v.getDrawable()).getBitmap().recycle();
					
				}
			}
		}
		
		if(fCursorManager != null)
			fCursorManager.Clear();
		System.gc();
		Runtime.getRuntime().gc();
	}
	
	
	private void setupViews() {	
		LinearLayout root = (LinearLayout)findViewById(R.id.root_layout);
		// Uses the shared background drawable kept on the application object.
		root.setBackgroundDrawable(((PhotoShakeApplication)getApplication()).background);
		loadingPregressBar = (ProgressBar)findViewById(R.id.loadingPregressBar);			
		photoFolders = (GridView)findViewById(R.id.sys_photo_folder_gridview);	
		photoFolders.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				// mBusy stops getView from starting thumbnail threads during drag or fling; on
				// idle, setImages loads the cells that getView tagged.
				switch (scrollState) {
    			case OnScrollListener.SCROLL_STATE_IDLE:
	                imageAdapter.mBusy = false;
	                imageAdapter.setImages(view);
	                break;
    			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
    				imageAdapter.mBusy = true;
					break;
    			case OnScrollListener.SCROLL_STATE_FLING:
    				imageAdapter.mBusy = true;
    				break;
    			default:
    				break;
    			}
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		// Landscape shows four columns and any other requested orientation shows two.
		if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			photoFolders.setNumColumns(4);
		else
			photoFolders.setNumColumns(2);
		photoFolders.setClipToPadding(false);
		photoFolders.setOnItemClickListener(this);		
		imageAdapter = new ImageAdapter(getApplicationContext());
		photoFolders.setAdapter(imageAdapter);		
	}	
	
	/**
	 * to load sd card images
	 */
	private void loadImages() {
		// When getLastNonConfigurationInstance returns non-null, no query runs and sysFolders
		// keeps whatever it holds.
		Object data = getLastNonConfigurationInstance();
		try {
			
			if (data == null) {
				String[] projection = {
					MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME
				};

				Cursor cursor = null;
				// Sorting by bucket name and then newest first puts each folder's images next to
				// each other, so the loop only compares each row with the one before it; a
				// folder's first id is its newest image, which becomes its thumbnail.
				cursor = fCursorManager.GetManagedQuery("Categories", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, 
						MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC," + MediaStore.Images.Media.DATE_TAKEN + " DESC");
				
				int columIamgeIDIndex = 0;
				int columBucketDisIndex = 0;
				
				columIamgeIDIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
				columBucketDisIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				
				int size = cursor.getCount();
				int imageID = 0;
				SysFolder folder = null;
				String preImagePath = "";
				for (int i = 0; i < size; i++) {
					cursor.moveToPosition(i);
					imageID = cursor.getInt(columIamgeIDIndex);
					String absolutePath = cursor.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
					File imagePath = new File(absolutePath);
					File preIamgePath = new File(preImagePath);
					// A new folder starts on the first row and whenever the parent directory
					// differs from that of the last added image. For example, /a/x.jpg, /a/y.jpg,
					// /b/z.jpg give folder /a with two ids and then /b with one. A finished folder
					// is added to the list only when the next one begins.
					if (preImagePath.equals("") || !(imagePath.getParent().equals(preIamgePath.getParent())) ) {
						if (imagePath != null && imagePath.getParent() != null) {
							if (folder != null) {
								sysFolders.add(folder);
							}
							folder = new SysFolder();								
							folder.setFplderPath(imagePath.getParent());
							folder.setFolderName(cursor
									.getString(columBucketDisIndex));
						}
					}
					// A row with id -1 is not counted and does not advance the previous path.
					if (folder != null && imageID != -1) {
						folder.addPhotos(imageID);
						preImagePath = absolutePath;
					}				
				}
				// the folder still being filled when the loop ends
				if (folder != null) {
					sysFolders.add(folder);
				}
				cursor.close();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// pos matches the sysFolders index because the adapter's items are that list in order.
		SysFolder folder = sysFolders.get(pos);
		Intent intent = new Intent(this, SysPhotoImportActivity.class);
		// FLAG_ACTIVITY_NO_HISTORY keeps the import screen off the back stack once the user leaves
		// it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.putExtra(PHOTO_SELECT_FOLDER_NAME_KEY, folder.getFolderName());
		// The import screen passes the direct-edit flag on to the editor.
		if(bDirect==true){
			intent.putExtra("direct-photo-edit", bDirect);
		}
		// The list comes from addPhotos, which always builds an ArrayList; the cast relies on
		// that.
		intent.putIntegerArrayListExtra(PHOTO_SELECT_FOLDER_IMAGE_ID_LIST_KEY, (ArrayList<Integer>)folder.getPhotos());		
		startActivityForResult(intent, PHOTO_SELECT_FOLDER);	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// Only an OK result is passed up; a cancelled import leaves this screen open.
		if(requestCode == PHOTO_SELECT_FOLDER){
			if(resultCode == RESULT_OK){
				Intent intent = getIntent();
				intent.putIntegerArrayListExtra(PHOTO_SELECT_IMPORT_IMAGE_ID_LIST_KEY, 
						data.getIntegerArrayListExtra(PHOTO_SELECT_IMPORT_IMAGE_ID_LIST_KEY));
				setResult(RESULT_OK, intent);
				finish();		
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(KeyEvent.KEYCODE_BACK==keyCode){
			int index = 1;
			// Each picked photo is copied to the temp folder as file1, file2, and so on. If a copy
			// fails, the original path is used instead. The paths are joined with commas and saved
			// as the cached path list; for example, three photos where the second copy fails give
			// "<tmp>file1,<orig2>,<tmp>file3".
			cache_pathlist = new String();
            for (PhotoPickManager.PickedPhoto photo : PhotoPickManager.getInstance().getPickedPhotos()){
            	// Target names depend only on each photo's position in the picked list, so the
            	// same picks get the same temp paths every time.
            	String newpath = CollageConstant.SDCARD_COLLAGE_LASTOPR_TEMP_FOLDER_NAME + "file"+index;
            	index++;
				if(CommonUtility.copyFileTo(photo.getPath(),newpath)){
					if(cache_pathlist.length()==0 && cache_pathlist.length() <= 0){
						cache_pathlist = cache_pathlist+ newpath;
					}else{
						cache_pathlist = cache_pathlist + "," + newpath;
					}
				}else{
					if(cache_pathlist.length()==0){
						cache_pathlist = cache_pathlist + photo.getPath();
					}else{
						cache_pathlist = cache_pathlist + "," + photo.getPath();
					}
				}
            }
			// Saved even when nothing is picked, in which case an empty string is stored.
			cacheInfo.saveString(CollageConstant.CAMERA_PHOTO_CACHE_NAME, cache_pathlist);
			if(!bAddPic){
				cacheInfo.saveBoolean(CollageConstant.CAMERA_PHOTO_CACHE_EXIT_NOCREATE, true);
				PhotoPickManager.getInstance().clear();
			}
			
			// Every branch finishes the screen; returning false without calling super leaves the
			// key otherwise unhandled here.
			if(!cacheInfo.getBoolean("is-direct")){
				if(!bDirect){
					finish();
				}else{
					finish();
				}
			}else{
				finish();
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Clears the picks and opens PhotoShakeActivity; FLAG_ACTIVITY_CLEAR_TOP finishes the
	 * activities above an existing instance of it.
	 */
	void gotoHomeActivity(){
		PhotoPickManager.getInstance().clear();
		
		Intent intent = new Intent(this, PhotoShakeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in,R.anim.right_out);
	}

	
	/**
	 * Builds the grid cells from the outer sysFolders list, so the activity must call
	 * notifyDataSetChanged after changing that list.
	 */
	class ImageAdapter extends BaseAdapter {
		/**
		 * Written by the grid's scroll listener: true while dragging or flinging, false when idle.
		 */
		public boolean mBusy = false;
    	private Context mContext;
    	
    	public ImageAdapter(Context context) {
			mContext = context;
		}		
		@Override
		public int getCount() {			
			// sysFolders is null between onPause and the next onResume, and the count is zero
			// then.
			return sysFolders != null ? sysFolders.size() : 0;
		}

		@Override
		public Object getItem(int position) {			
			return sysFolders.get(position);
		}

		@Override
		public long getItemId(int position) {			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView == null){
	        	// The gray background shows in place of the thumbnail until the worker thread's
	        	// drawable arrives.
	        	convertView = LinearLayout.inflate(mContext, R.layout.photo_folder_select_item, null);
	        	ImageView img = (ImageView)convertView.findViewById(R.id.imageView1);
	        	img.setBackgroundColor(Color.GRAY);
	        }
		 
			 final ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView1);
			 TextView textView = (TextView)convertView.findViewById(R.id.textView1);
			 final SysFolder folder = sysFolders.get(position);
			 if(folder != null){
				 if(folder.getPhotos() != null){
					 // A folder named Camera holding 12 images shows as "Camera(12)".
					 textView.setText(folder.getFolderName() + "(" + folder.getPhotos().size() + ")");
				 }
			 }	 
			 // Clears a reused cell's old thumbnail at once, so another folder's picture does not
			 // show while the new one loads.
			 imageView.setImageBitmap(null);
			 final Integer pos = position;
			 // Created on the UI thread during getView, so handleMessage sets the drawable on that
			 // thread, after the worker thread has decoded it, unless the cell shows another folder
			 // by then.
			 final Handler handler = new Handler(){
				 @Override
				 public void handleMessage(Message msg) {
					 super.handleMessage(msg);
					 if (photoFolders.getPositionForView(imageView) == pos)
						 imageView.setImageDrawable((Drawable)msg.obj);
				 }
			 };
			 
			 // While scrolling no thread starts, and the tag set below marks the cell so setImages
			 // fills it when scrolling stops.
			 if (!this.mBusy) {
				 Thread thread = new Thread(){
					 
					 @Override
					 public void run() {							
						 Drawable drawable = null;	
						 // A folder without photos posts a null drawable, which leaves the cell's
						 // image blank.
						 if(folder.getPhotos() != null && folder.getPhotos().size() > 0){
							 Integer imageID = folder.getPhotos().get(0);								
							 drawable = new BitmapDrawable(
									 Thumbnails.getThumbnail(getContentResolver(), imageID.intValue(), 
											 Thumbnails.MINI_KIND, null));
						 }	
						 Message message = handler.obtainMessage();
						 message.obj = drawable; 
						 handler.sendMessage(message);							
					 }
				 };
				 thread.start();
			 }
			 imageView.setTag(pos);	
		 return convertView;
		}
		
		/**
		 * Starts a thumbnail thread for each visible cell that is still tagged, then removes the
		 * tag so each cell is loaded only once after scrolling stops.
		 */
		public void setImages(AbsListView view) {
			int count = view.getChildCount();
			for (int i = 0; i < count; i++) {
				ImageView imageView = (ImageView) view.getChildAt(i).findViewById(R.id.imageView1);
				if (imageView.getTag() != null) {
					
					// The tag holds the Integer position that getView set.
					int pos = Integer.parseInt(imageView.getTag().toString());
					
					final Handler handler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							if (photoFolders.getPositionForView(imageView) == pos)
								imageView.setImageDrawable((Drawable)msg.obj);
						}
					};
					
					// Reads the folder at the tagged position; the handler checks again that the
					// cell still shows that position before setting the drawable.
					final SysFolder folder = sysFolders.get(pos);
					if (!this.mBusy) {
					Thread thread = new Thread(){
										
						@Override
						public void run() {							
							Drawable drawable = null;	
							if(folder != null){
								if(folder.getPhotos() != null && folder.getPhotos().size() > 0){
									Integer imageID = folder.getPhotos().get(0);
									
									 drawable = new BitmapDrawable(
											 Thumbnails.getThumbnail(getContentResolver(), imageID.intValue(), 
												 Thumbnails.MINI_KIND, null));
								}
							}								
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
	 * One image directory: its bucket display name, parent path and image ids in query order,
	 * newest first. previewImage is only read and cleared in onPause.
	 */
	private static class SysFolder  {
		
		String folderName;	
		String fplderPath;
		List<Integer> photos;
		Bitmap previewImage;
		
		public String getFolderName() {
			return folderName;
		}
		public void setFolderName(String folderName) {
			this.folderName = folderName;
		}
		public List<Integer> getPhotos() {
			return photos;
		}
		/**
		 * The list is created on first use, so getPhotos returns null until an id has been added.
		 */
		public void addPhotos(Integer pid) {
			if(this.photos == null){
				this.photos = new ArrayList<Integer>();
			}
			this.photos.add(pid);
		}
		public String getFplderPath() {
			return fplderPath;
		}
		public void setFplderPath(String fplderPath) {
			this.fplderPath = fplderPath;
		}
		public Bitmap getPreviewImage() {
			return previewImage;
		}
		public void setPreviewImage(Bitmap previewImage) {
			this.previewImage = previewImage;
		}		
	}	
}
