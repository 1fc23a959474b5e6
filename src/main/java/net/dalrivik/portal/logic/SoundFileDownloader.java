/*
 * Downloads one sound file in the background unless a file of that name already exists in
 * app-private storage. Requests carry default headers and the shared user agent. The body is saved
 * only when the server answers 200 and its length equals the expected size. After up to three
 * attempts, PortalAudioService is told the download is complete whatever the outcome.
 */
package net.dalrivik.portal.logic;

import android.content.Context;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;

import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.HttpRequest;
import net.dalrivik.portal.model.HttpResponse;
import net.dalrivik.portal.model.SoundFile;
import net.dalrivik.portal.model.UserAgentManager;
import net.dalrivik.portal.service.PortalAudioService;
import net.dalrivik.portal.util.Logger;

/**
 * 音声ファイルのダウンロード処理を行う */
public class SoundFileDownloader extends AsyncTask<SoundFile, Integer, String> {

	Context context;
	/**
	 * The file being fetched, set from the first argument in doInBackground and read by download.
	 */
	private SoundFile sf; 
	private static final String downloadUrl = ApiUrls.SOUND_DOWNLOAD_URL;
	
	public SoundFileDownloader(Context context) {
		this.context= context;
	}
	@Override
	protected String doInBackground(SoundFile... soundFiles) {
		sf=soundFiles[0];
		String result = null;
		// An existing file returns "true" at once and skips the completion notice.
		if (context.getFileStreamPath(sf.getFileName()).exists()) {
			Logger.d("fileexist:"+sf.getFileName());
			return "true";
		} else {
			// 最大3回までダウンロードを試す
			for (int i = 0; i < 3 && result == null; ++i) {
				Logger.d(downloadUrl + "?file_name=" + sf.getFileName());
				// download returns null on failure, which continues the loop; a failure followed
				// by a success stops after the second try.
				result = download(downloadUrl + "?file_name=" + sf.getFileName());
			}
		}
		// Called even when every attempt failed, in which case null is returned.
		PortalAudioService.completeDownloadFile(context, sf.getFileName());
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		
	}
	
	protected String download(String url) {
		// Without a connection no request is made and the attempt counts as failed.
		if (!ConnectionChecker.getInstance().isConnected()) return null;

		Logger.d("executeApi:"+sf.getFileName());
		HttpRequest req = new HttpRequest(url);
		req.setDefaultHeaders();

		UserAgentManager uaMan = UserAgentManager.getInstance();
		uaMan.ensureUaKey(null);
		req.setUserAgent(uaMan.getUserAgent());

		try {
			HttpResponse res = req.execute();
			if (res.getStatusCode() == HttpURLConnection.HTTP_OK) {
					Logger.d("dl_file_size:" + res.getBody().length);
					Logger.d("api_file_size:" + sf.getFileSize());
				// A size mismatch counts as a failed attempt and nothing is written.
				if (res.getBody().length == sf.getFileSize()) {
					try (FileOutputStream fileOut = context.openFileOutput(sf.getFileName(), Context.MODE_PRIVATE)) {
						fileOut.write(res.getBody());
					}
					return "true";
				}
			}
		} catch (Exception e) {
			Logger.d("" + e);
		}
		return null;
	}
}
