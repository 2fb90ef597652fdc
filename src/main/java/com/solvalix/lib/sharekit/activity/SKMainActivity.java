/*
 * Builds one PelreRo per entry of R.array.sharer_type_list, each with a RowCallback that holds its
 * index, so names, icons, sharers and list rows all share one index. Network steps run on new
 * threads and hand their results back through runOnUiThread. loginSharer carries the sharer whose
 * login is open into onActivityResult. The adapter reads each sharer's login and tick state on
 * every bind, so notifyDataSetChanged is how any change reaches the screen.
 */
package com.solvalix.lib.sharekit.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrero.diguo.PelreRo;
import com.pelrero.diguo.PelreRoCallback;
import com.pelrero.diguo.PelreRoFactory;
import com.raldefen.android.common.activity.FActivity;
import com.solvalix.common.util.SHInterfaceUtility;
import com.solvalix.lib.sharekit.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The SNS share screen: the picture from EXTRA_STREAM, a message with its length, and one row per
 * network of R.array.sharer_type_list. Tapping a row logs in or out; the ticked rows get the
 * picture and message on send.
 */
public class SKMainActivity extends FActivity {
	/**
	 * File path part of the EXTRA_STREAM uri; send passes it to every chosen sharer.
	 */
	private String imagePath;
	private EditText contentText;
	/**
	 * names, icons and sharers are parallel: position i means names[i], icons[i] and
	 * sharers.get(i).
	 */
	private String[] names;
	private int[] icons;
	private List<PelreRo> sharers = new ArrayList<PelreRo>();
	private BaseAdapter adapter;
	/** The sharer whose login screen is open; it gets the result. */
	private PelreRo loginSharer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_main_activity);
		// The launching intent must carry EXTRA_STREAM; the same uri both fills the preview and
		// gives imagePath.
		Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
		imagePath = uri.getPath();
		((ImageView) findViewById(R.id.image_to_post)).setImageURI(uri);
		contentText = (EditText) findViewById(R.id.edittext_blogcontent);
		final TextView lengthText = (TextView) findViewById(R.id.text_contentlength);
		// The box is empty at creation, so the count starts at zero; afterTextChanged updates it
		// after each edit.
		lengthText.setText(getString(R.string.msg_count, 0));
		contentText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				lengthText.setText(getString(R.string.msg_count, s.length()));
			}
		});

		names = getResources().getStringArray(R.array.sharer_type_list);
		TypedArray iconArray = getResources().obtainTypedArray(R.array.sharer_type_list_icon);
		icons = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			// A missing or non-resource entry gives 0 as its icon id.
			icons[i] = iconArray.getResourceId(i, 0);
			// The callback gets the same index i, so results from this sharer update and name the
			// right row.
			sharers.add(new PelreRoFactory(this, names[i], new RowCallback(i)).getInstance());
		}
		// Recycled once the loop has read every id; the TypedArray must not be read after this.
		iconArray.recycle();

		ListView list = (ListView) findViewById(R.id.content_listview);
		adapter = new ShareAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A configured sharer means logged in, so tapping offers logout; any other offers
				// login.
				if (sharers.get(position).didConfiguration()) {
					showLogoutDialog(position);
				} else {
					showLoginDialog(position);
				}
			}
		});
		findViewById(R.id.yjt_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send();
			}
		});
	}

	/** Sends the picture and message to every logged-in, ticked network. */
	void send() {
		String message = contentText.getText().toString();
		int count = 0;
		for (PelreRo sharer : sharers) {
			// A sharer is sent to only when both logged in and ticked; the tick is stored on the
			// sharer by the row's checkbox.
			if (sharer.didConfiguration() && sharer.didSendConfiguration()) {
				sharer.sendPhoto(imagePath, message);
				count++;
			}
		}
		// With nothing sent the toast asks the user to set up a network first; otherwise it only
		// says the upload has started.
		SHInterfaceUtility.simpleToast(this, getString(count == 0 ? R.string.config_the_sns_first : R.string.uploading));
	}

	private void showLoginDialog(final int position) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.setaccount_dialog);
		((TextView) dialog.findViewById(R.id.TextView_setAccountMsg)).setText(getString(R.string.sharing_to_xxx, names[position]));
		dialog.findViewById(R.id.Button_setAccount_login).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The spinner shows while the worker thread checks the network and starts login.
				dialog.findViewById(R.id.ProgressBar_setAccount).setVisibility(View.VISIBLE);
				final PelreRo sharer = sharers.get(position);
				// Set before login starts so that onActivityResult can hand the result to this
				// sharer.
				loginSharer = sharer;
				// the request token (Twitter, Sina) and the login page's address come over the network
				new Thread() {
					public void run() {
						// Short-circuits: login is not tried when the network check fails, and
						// either failure shows the error toast with the network name.
						final boolean started = sharer.verifytheNetWork() && sharer.login(SKMainActivity.this);
						runOnUiThread(new Runnable() {
							public void run() {
								// Dismissed on the UI thread whatever the outcome.
								dialog.dismiss();
								if (!started) {
									SHInterfaceUtility.simpleToast(SKMainActivity.this, getString(R.string.network_work_err, names[position]));
								}
							}
						});
					}
				}.start();
			}
		});
		dialog.findViewById(R.id.Button_setAccount_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void showLogoutDialog(final int position) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.changeaccount_dialog);
		((TextView) dialog.findViewById(R.id.TextView_changeAccountStatus)).setText(getString(R.string.logined, names[position]));
		dialog.findViewById(R.id.Button_changeAccount_logout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				// The dialog closes first; the row redraws only when onLogoutComplete arrives.
				sharers.get(position).logout(SKMainActivity.this);
			}
		});
		dialog.findViewById(R.id.Button_changeAccount_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Taken and cleared at once, so each login result is handed over at most once and a later
		// result finds no sharer.
		final PelreRo sharer = loginSharer;
		loginSharer = null;
		// Only a successful result that carries data is passed on.
		if (sharer != null && resultCode == RESULT_OK && data != null) {
			// exchanges the callback for the access token over the network
			new Thread() {
				public void run() {
					// The sharer gets the request and result codes unchanged.
					sharer.authorizeCallback(requestCode, resultCode, data);
				}
			}.start();
		}
	}

	@Override
	protected void onDestroy() {
		// Each sharer gets its final call before the activity is torn down.
		for (PelreRo sharer : sharers) {
			sharer.doSomethingLast();
		}
		super.onDestroy();
	}

	/** Results of one row's sharer, shown on the UI thread. */
	private class RowCallback implements PelreRoCallback {
		private final int position;

		RowCallback(int position) {
			this.position = position;
		}

		/**
		 * code 0 means success. A successful login ticks the sharer at once, so the next send
		 * includes it. The toast shows okText or the network error with the row's name, then the
		 * list redraws. The work goes through runOnUiThread so callbacks from any thread can
		 * report.
		 */
		private void show(final int code, final int okText, final boolean login) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (login && code == 0) {
						sharers.get(position).setSendConfiguration(true);
					}
					SHInterfaceUtility.simpleToast(SKMainActivity.this,
							getString(code == 0 ? okText : R.string.network_work_err, names[position]));
					adapter.notifyDataSetChanged();
				}
			});
		}

		public void onLoginComplete(int code, String type, Bundle params) {
			// Only login passes true, so uploads never change the tick.
			show(code, R.string.logined, true);
		}

		public void onLogoutComplete(int code, String type) {
			// Logout only redraws the rows; the row then shows the plain name with its box
			// disabled.
			runOnUiThread(new Runnable() {
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}

		public void onUploadComplete(String s, String type, int code) {
			// Upload results report through the same toast as login.
			show(code, R.string.upload_success, false);
		}

		public void onUploadStatus(String s, String type, int code) {
			show(code, R.string.upload_success, false);
		}
	}

	private class ShareAdapter extends BaseAdapter {
		public int getCount() {
			return names.length;
		}

		public Object getItem(int position) {
			return sharers.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list offers one.
			View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.share_item, parent, false);
			final PelreRo sharer = sharers.get(position);
			boolean loggedIn = sharer.didConfiguration();
			((ImageView) row.findViewById(R.id.ImageView_ShareType)).setImageResource(icons[position]);
			((TextView) row.findViewById(R.id.TextView_shareType)).setText(loggedIn ? getString(R.string.logined, names[position]) : names[position]);
			CheckBox check = (CheckBox) row.findViewById(R.id.CheckBox_shareSelected);
			// The old listener is removed before setChecked, else binding a recycled row would
			// fire it and write this state into another row's sharer.
			check.setOnCheckedChangeListener(null);
			// A logged-out row cannot be ticked and always shows unticked.
			check.setEnabled(loggedIn);
			check.setChecked(loggedIn && sharer.didSendConfiguration());
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					// The tick is kept on the sharer itself, where send reads it.
					sharer.setSendConfiguration(isChecked);
				}
			});
			return row;
		}
	}
}
