package net.dalrivik.portal.logic;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import net.dalrivik.gp.portal.R;
import net.dalrivik.portal.activity.BaseWebActivity;

/**
 * Chrome client of the portal WebViews: a loading spinner, the page's alert and confirm dialogs,
 * and the file chooser. The chooser's answer comes back through BaseWebActivity.onActivityResult
 * (request code 200), which hands it to filePathCallback.
 */
public class CustomWebChromeClient extends WebChromeClient {

	/** The page's pending file chooser; BaseWebActivity answers it and sets it back to null. */
	public static ValueCallback<Uri[]> filePathCallback;

	private final BaseWebActivity activity;
	private ProgressDialog progressDialog;

	public CustomWebChromeClient(BaseWebActivity activity) {
		this.activity = activity;
	}

	/** Shows or hides the loading spinner; a page that finishes loading hides it. */
	public void setProgressVisible(boolean visible) {
		if (visible) {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(activity);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(false);
			}
			progressDialog.show();
		} else if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		if (newProgress == 100) {
			setProgressVisible(false);
		}
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		jsDialog(message, result).show();
		return true;
	}

	/** The page's alert: its message and an OK button that confirms the JS result. */
	private AlertDialog.Builder jsDialog(String message, final JsResult result) {
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.dialog_js_alert_title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				});
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		jsDialog(message, result)
				.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				})
				.show();
		return true;
	}

	@Override
	public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
		// Only one chooser can be open: an earlier one that is still pending gets no files.
		if (filePathCallback != null) {
			filePathCallback.onReceiveValue(null);
		}
		filePathCallback = callback;
		try {
			activity.startActivityForResult(params.createIntent(), 200);
		} catch (ActivityNotFoundException e) {
			filePathCallback = null;
			callback.onReceiveValue(null);
		}
		return true;
	}
}
