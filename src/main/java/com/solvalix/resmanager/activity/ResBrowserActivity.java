/*
 * Lets the user pick resources of one batch and download them. The batch list is fetched on a
 * background thread into resList, and checkedList holds the picks, which refreshData clears. One
 * GridView switches between two adapters: browserAdapter over resList, and processingAdapter over
 * the download manager's queue while a download runs. When the manager reports that all downloads
 * are done, refreshData re-reads which resources are stored and puts the browser back; deleting
 * also goes through the manager and then refreshData.
 */
package com.solvalix.resmanager.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvalix.resmanager.bean.ResImageBean;
import com.solvalix.resmanager.constant.Define;
import com.solvalix.resmanager.http.OneByOneDownloadInterface;
import com.solvalix.resmanager.http.ResDownloadManager;
import com.solvalix.resmanager.http.ResImageDownloader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

/**
 * Shows the resources of one batch (GET {server}/{type}/{batch}/list.json answers
 * {"resources":[{"id","thumb","zip"}]}, urls relative to the server address): the picked ones are
 * downloaded one by one, a long click deletes a downloaded one. While downloading, the grid shows
 * the queue with each item's progress.
 */
public class ResBrowserActivity extends Activity implements OneByOneDownloadInterface {
	Define.ResType resType;
	List<ResImageBean> resList = new ArrayList<ResImageBean>();
	/**
	 * ResImageBean has no equals of its own, so contains and remove here match the very objects
	 * taken from resList.
	 */
	List<ResImageBean> checkedList = new ArrayList<ResImageBean>();
	GridView gridView;
	View moreLayout;
	BaseAdapter browserAdapter;
	BaseAdapter processingAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.res_browser_activity);
		resType = Define.ResType.valueOf(getIntent().getStringExtra(Define.RES_TYPE_KEY));
		((TextView) findViewById(R.id.res_browser_activity_title_textview)).setText(getIntent().getStringExtra("batch_name"));
		gridView = (GridView) findViewById(R.id.res_browser_activity_gridview);
		moreLayout = findViewById(R.id.res_browser_activity_more_linearlayout);
		browserAdapter = new PositionAdapter() {
			public int getCount() {
				return resList.size();
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = getLayoutInflater().inflate(R.layout.res_browser_image_item, parent, false);
				ResImageBean res = resList.get(position);
				ResImageDownloader.loadThumb((ImageView) convertView.findViewById(R.id.webimageview), res.getThumbUrl());
				CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.res_browser_checkbox);
				// Downloaded resources cannot be picked: their check box is hidden and a
				// downloaded mark shows instead.
				checkBox.setVisibility(res.isDownloaded() ? View.GONE : View.VISIBLE);
				checkBox.setChecked(checkedList.contains(res));
				convertView.findViewById(R.id.res_browser_downloaded_icon).setVisibility(res.isDownloaded() ? View.VISIBLE : View.GONE);
				return convertView;
			}
		};
		processingAdapter = new PositionAdapter() {
			public int getCount() {
				// Count and items come straight from the shared download manager, not from this
				// activity's lists.
				return ResDownloadManager.getInstance().getDownloadListCount();
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = getLayoutInflater().inflate(R.layout.res_image_download_view, parent, false);
				ResImageDownloader downloader = ResDownloadManager.getInstance().getDownloaderAtIndex(position);
				ResImageDownloader.loadThumb((ImageView) convertView.findViewById(R.id.res_image_download_view_webimageview),
						downloader.get_image().getThumbUrl());
				((ProgressBar) convertView.findViewById(R.id.res_image_download_view_progressbar)).setProgress(downloader.getProgress());
				((TextView) convertView.findViewById(R.id.res_image_download_view_textview)).setText(downloader.getProgress() + "%");
				return convertView;
			}
		};
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ResImageBean res = resList.get(position);
				// A click toggles the pick: remove returns false when the resource was not picked,
				// and only then is it added; downloaded ones are ignored.
				if (!res.isDownloaded() && !checkedList.remove(res))
					checkedList.add(res);
				browserAdapter.notifyDataSetChanged();
			}
		});
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final ResImageBean res = resList.get(position);
				// Returning false leaves a long press on a resource that is not yet downloaded
				// unconsumed, so no dialog opens.
				if (!res.isDownloaded())
					return false;
				new AlertDialog.Builder(ResBrowserActivity.this).setTitle(R.string.warning)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								ResDownloadManager.getInstance().deleteRes(res, ResBrowserActivity.this);
								// refreshData re-reads the stored list, so the deleted resource
								// loses its mark and can be picked again.
								refreshData();
							}
						}).setNegativeButton(R.string.cancel, null).show();
				return true;
			}
		});
		findViewById(R.id.res_browser_activity_download_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				download();
			}
		});
		loadList(Define.getServerUrl(this), getIntent().getStringExtra("batch_id"));
	}

	void loadList(final String server, final String batchId) {
		moreLayout.setVisibility(View.VISIBLE);
		new Thread() {
			@Override
			public void run() {
				final List<ResImageBean> list = new ArrayList<ResImageBean>();
				try {
					// A failure in the read or in any entry stops parsing; entries parsed before
					// it are still shown and the rest are dropped.
					JSONArray array = new JSONObject(new String(ResImageDownloader.read(server + resType + "/" + batchId
							+ "/list.json"), "UTF-8")).getJSONArray("resources");
					for (int i = 0; i < array.length(); i++) {
						JSONObject res = array.getJSONObject(i);
						// Each bean starts as not downloaded; refreshData, run once the list is
						// in, marks the stored ones.
						list.add(new ResImageBean(res.getString("id"), resType, server + res.getString("thumb"),
								server + res.getString("zip"), false));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					public void run() {
						// The list is added to on the UI thread, where the adapters read it.
						moreLayout.setVisibility(View.GONE);
						resList.addAll(list);
						refreshData();
					}
				});
			}
		}.start();
	}

	void download() {
		// An empty pick starts nothing and only shows a hint.
		if (checkedList.isEmpty()) {
			Toast.makeText(this, R.string.please_select_res, Toast.LENGTH_SHORT).show();
			return;
		}
		ResDownloadManager manager = ResDownloadManager.getInstance();
		// The manager is a shared instance, so this activity registers itself as context and
		// callback before queuing; allDownloadCompleted then comes back here.
		manager.setmContext(this);
		manager.setOneByOneDownloadInterface(this);
		for (ResImageBean res : checkedList)
			manager.addDownload(new ResImageDownloader(this, res));
		manager.processingAdapter = processingAdapter;
		// From here until refreshData, the grid shows the download queue instead of the batch.
		gridView.setAdapter(processingAdapter);
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setTitle(R.string.res_downloading);
		// The hide button has no listener of its own, so pressing it only closes the dialog.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.hide), (DialogInterface.OnClickListener) null);
		manager.startDownloadList(dialog, this);
	}

	/** Marks the downloaded resources and shows the batch again. */
	public void refreshData() {
		// Collects the ids of this type that the manager lists as downloaded; if that read fails,
		// the list stays empty and every resource shows as not downloaded.
		List<String> downloaded = new ArrayList<String>();
		try {
			for (ResImageBean res : ResDownloadManager.getInstance().getDownloadedResList(resType, this))
				downloaded.add(res.getResId());
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (ResImageBean res : resList)
			res.setDownloaded(downloaded.contains(res.getResId()));
		// Picks are dropped and the manager's adapter link is cleared before the grid goes back to
		// the batch view, so the next download starts with no picks.
		checkedList.clear();
		ResDownloadManager.getInstance().processingAdapter = null;
		gridView.setAdapter(browserAdapter);
	}

	/**
	 * Per-item results need no handling here; the grid is rebuilt once all downloads are done.
	 */
	@Override
	public void oneDownloadCompleted(ResImageDownloader downloader) {
	}

	@Override
	public void oneDownloadFailed(ResImageDownloader downloader) {
	}

	@Override
	public void allDownloadCompleted() {
		refreshData();
	}

	abstract static class PositionAdapter extends BaseAdapter {
		public Object getItem(int position) {
			// Items are identified only by position; each adapter's getView reads the real data.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
	}
}
