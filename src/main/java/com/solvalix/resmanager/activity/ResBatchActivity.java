/*
 * Fetches batch pages on a background thread and appends each page's batches to batchList on the
 * UI thread, where the list adapter reads them. The loading flag and the page counter together
 * make loadMore fetch the next unread page, one request at a time. The loading row at the foot of
 * the list shows progress and, when clicked, asks for the next page. Picking a batch opens
 * ResBrowserActivity with the resource type, batch id and batch name.
 */
package com.solvalix.resmanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvalix.resmanager.constant.Define;
import com.solvalix.resmanager.http.ResImageDownloader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

/**
 * Lists the server's batches of one resource type, page by page: GET
 * {server}/{type}/{lang}/batches_{page}.json answers {"more":bool,"batches":[{"id","name","date","size","icon"}]},
 * icon being relative to the server address.
 */
public class ResBatchActivity extends Activity implements AdapterView.OnItemClickListener {
	Define.ResType resType;
	String server;
	List<JSONObject> batchList = new ArrayList<JSONObject>();
	int page = 0;
	/**
	 * Set while a page request is in flight; loadMore returns at once while it is set.
	 */
	boolean loading = false;
	ListView listView;
	View loadingLayout;
	ProgressBar progressBar;
	TextView loadingText;
	BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.res_batch_activity);
		// valueOf needs the extra to be the exact name of a ResType; a missing or unknown name
		// throws.
		resType = Define.ResType.valueOf(getIntent().getStringExtra(Define.RES_TYPE_KEY));
		server = Define.getServerUrl(this);
		listView = (ListView) findViewById(R.id.res_batch_view_listview);
		loadingLayout = findViewById(R.id.res_batch_view_loadinglayout);
		progressBar = (ProgressBar) findViewById(R.id.res_batch_view_progressbar);
		loadingText = (TextView) findViewById(R.id.res_batch_view_textview);
		adapter = new BaseAdapter() {
			public int getCount() {
				return batchList.size();
			}

			public Object getItem(int position) {
				return batchList.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = getLayoutInflater().inflate(R.layout.res_batch_view_item, parent, false);
				JSONObject batch = batchList.get(position);
				ResImageDownloader.loadThumb((ImageView) convertView.findViewById(R.id.res_batch_view_item_webimageview),
						server + batch.optString("icon"));
				((TextView) convertView.findViewById(R.id.res_batch_view_item_name)).setText(batch.optString("name"));
				((TextView) convertView.findViewById(R.id.res_batch_view_item_date)).setText(batch.optString("date"));
				((TextView) convertView.findViewById(R.id.res_batch_view_item_size)).setText(batch.optString("size"));
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		loadingLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadMore();
			}
		});
		loadMore();
	}

	void loadMore() {
		if (loading)
			return;
		loading = true;
		progressBar.setVisibility(View.VISIBLE);
		loadingText.setText(R.string.res_loading);
		// The page counter holds the number of pages already shown, so the request is for page +
		// 1: the first call asks for batches_1.json.
		final String url = server + resType + "/" + getString(R.string.res_lang_code) + "/batches_"
				+ (page + 1) + ".json";
		new Thread() {
			@Override
			public void run() {
				JSONObject json = null;
				try {
					// Any read or parse failure leaves json null, which showPage treats as a
					// failed page.
					json = new JSONObject(new String(ResImageDownloader.read(url), "UTF-8"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				final JSONObject result = json;
				// The views and batchList are only touched on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						showPage(result);
					}
				});
			}
		}.start();
	}

	// a failed page leaves "click to load more" to try again
	void showPage(JSONObject json) {
		loading = false;
		progressBar.setVisibility(View.GONE);
		loadingText.setText(R.string.click_to_load_more);
		if (json == null)
			return;
		// page only advances on success, so a retry asks for the same page again.
		page++;
		JSONArray batches = json.optJSONArray("batches");
		for (int i = 0; batches != null && i < batches.length(); i++)
			batchList.add(batches.optJSONObject(i));
		adapter.notifyDataSetChanged();
		// The loading row stays only while the server reports more pages, so a missing or false
		// "more" ends paging.
		loadingLayout.setVisibility(json.optBoolean("more") ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// ResBrowserActivity reads these extras back; the type goes as the enum name so valueOf
		// can rebuild it.
		Intent intent = new Intent(this, ResBrowserActivity.class);
		intent.putExtra(Define.RES_TYPE_KEY, resType.toString());
		intent.putExtra("batch_id", batchList.get(position).optString("id"));
		intent.putExtra("batch_name", batchList.get(position).optString("name"));
		startActivity(intent);
	}
}
