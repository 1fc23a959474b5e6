/*
 * Downloads a common data file described by a one-line record "version,name,size,crc" and checks
 * the file against that CRC. downloadIndex reads the record from <baseUrl><version>/index.txt and
 * stores it encrypted in preferences through saveMetaData. loadMetaData decrypts the stored record
 * and parseMetaData turns it back into a CommonMetaData. downloadAndVerify then fetches
 * <baseUrl><version>/<name> into getBaseDir() through downloadFile, which retries failed reads
 * over openConnection and returns the CRC32 of the written bytes. hasCommonData reports data as
 * present only when a non-empty record is stored and an "iv" file exists in the base folder.
 */
package net.dalrivik.portal.model;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

import net.dalrivik.portal.util.CryptoUtil;
import net.dalrivik.portal.util.DialogFactory;
import net.dalrivik.portal.util.FileUtil;
import net.dalrivik.portal.util.Logger;
import net.dalrivik.portal.util.StorageUtil;
import androidx.documentfile.provider.DocumentFile;

public class CommonDataManager {
	/**
	 * Last values read by parseMetaData; each call on this instance overwrites them.
	 */
	int version;
	String name;
	int size;
	int crc;

	/**
	 * Name of the PrefStore that holds the encrypted record under DATA_KEY.
	 */
	private final String extraDataKey = "common_extradata";
	private static final String DATA_KEY = "common_data";
	private static final String IV_KEY = "common_iv";


	PrefStore preferences;

	static List<ResourceItem> items= new ArrayList<ResourceItem>();

	public CommonDataManager(Context context) {
		preferences = new PrefStore(extraDataKey, context);
	}

	public String getUserAgent() {
		return UserAgentManager.getInstance().getUserAgent();
	}

	public String getReferer() {
		return ApiUrls.PORTAL_URL;
	}

	// WebViewのCookieManagerが保持しているクッキーを返す
	private String getCookie() {
		CookieManager cookieManager = CookieManager.getInstance();
		return cookieManager.getCookie(ApiUrls.PORTAL_URL);
	}

	/**
	 * Returns the response body stream of a request to uri; the caller must close it. The request
	 * carries the portal URL as Referer, the shared user agent, and optionally the WebView cookies
	 * for the portal URL. Connect and read timeouts are 5 seconds each. Any IOException from
	 * opening, connecting or getting the stream is rethrown as ExtraDataNetworkException, with the
	 * original as its cause.
	 */
	private InputStream openConnection(String uri, boolean addCookies) throws IOException {
		InputStream stream;
		try {
			URL url = new URL(uri);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			Logger.debug("1");

			connection.setRequestProperty("Referer", getReferer());
			Logger.debug("2");
			connection.setRequestProperty("User-Agent", getUserAgent());
			Logger.debug("3");
			if (addCookies) {
				connection.setRequestProperty("Cookie", getCookie());
			}
			Logger.debug("4");
			connection.setConnectTimeout(5000);
			Logger.debug("5");
			connection.setReadTimeout(5000);
			Logger.debug("6");


			if (AppConfig.USE_BASIC_AUTH) {
				// Authenticator.setDefault is process-wide and is replaced on each call. It gives
				// the credentials only to this URL's host.
				Authenticator.setDefault( new Authenticator() {
					@Override
					protected PasswordAuthentication
					getPasswordAuthentication()
					{
						if (!url.getHost().equals(getRequestingHost())) {
							return null;
						}
						return new PasswordAuthentication(
								"YOUR_USERNAME", "YOUR_PASSWORD".toCharArray());
					}
				} );
			}

			Logger.debug("7");
			connection.connect();
			Logger.debug("8");

			stream = connection.getInputStream();
			Logger.debug("9");

		} catch (IOException ex) {
			throw new ExtraDataNetworkException(ex.getMessage(), ex);
		}
		return stream;
	}

	/**
	 * Drops the stored encrypted record, so hasCommonData then returns false; parseMetaData calls
	 * this on bad input.
	 */
	public void clearData(){
		if(preferences != null){
			preferences.remove(DATA_KEY);
		}else{
			Logger.info("CommonMetaData Preference is null");
		}
	}


	/**
	 * Splits the record on commas, so "3,data.bin,1024,1a2b3c4d" gives version 3, name data.bin,
	 * size 1024 and a CRC parsed as hex. Any exception, such as null input, fewer than four fields
	 * or a bad number, clears the stored record and returns null.
	 */
	public CommonMetaData parseMetaData(final String dataStr) throws IOException {

		try{
			String[] array = dataStr.split(",");

			version = Integer.valueOf(array[0]);
			name = array[1];
			size = Integer.valueOf(array[2]);
			// The CRC is parsed as a long so that values above 7fffffff fit, and the cast keeps
			// the low 32 bits: "ffffffff" gives -1. This matches the int form compared in
			// downloadAndVerify.
			crc = (int) (Long.parseLong(array[3], 16) & 0xFFFFFFFFL);
			return new CommonMetaData(version, name, size, crc);
		}catch(Exception e){
			clearData();
			return null;
		}
	}

	/**
	 * Copies uri into filePath in 1024-byte chunks and returns the CRC32 of the bytes written, a
	 * value from 0 to 2^32-1. A failure in the first openConnection is not retried.
	 */
	long downloadFile(String uri, String filePath, boolean addCookies) throws IOException {

		InputStream inputStream = null;
		OutputStream outputStream = null;

		CRC32 crc = new CRC32();
		crc.reset();

		try{
			inputStream = new BufferedInputStream(openConnection(uri, addCookies));
			outputStream = new BufferedOutputStream(new FileOutputStream(filePath));

			long haveRead = 0;
			int bytesRead = 0;
			while (true) {
				byte[] buffer = new byte[1024];
				int timeOut = 0;

				// 通信エラー時は再接続して読み込み済みの位置から再開する
				while (true) {
					try {
						// timeOut above 0 means this attempt is a retry, so the old stream is
						// replaced before reading.
						if (timeOut > 0) {
							if (inputStream != null) {
								inputStream.close();
								inputStream = null;
							}
							inputStream = new BufferedInputStream(openConnection(uri, addCookies));
							// Resuming assumes the new stream starts from byte 0, so the haveRead
							// bytes already written are skipped; skip may take fewer at a time.
							for (long skipped = 0, n; skipped < haveRead; skipped += n) {
								if ((n = inputStream.skip(haveRead - skipped)) <= 0) {
									throw new IOException("cannot skip to " + haveRead);
								}
							}
						}
						bytesRead = inputStream.read(buffer, 0, buffer.length);
						break;
					} catch (IOException ex) {
						if (timeOut > 3) {
							throw new ExtraDataNetworkException(ex.getMessage(), ex);
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							Logger.printStackTrace(e);
						}
						timeOut++;
					}
				}

				// A negative count means end of stream. A count of 0 writes nothing and loops on.
				if (bytesRead < 0) {
					break;
				}

				try {
					outputStream.write(buffer, 0, bytesRead);
					haveRead += bytesRead;
				} catch (IOException ex) { // write()
					// A failed write is classified by free space. If at least this chunk's size is
					// still free, it is thrown as a write failure. Otherwise the partial file is
					// reported, deleted, and a storage-full exception is thrown.
					long free_area = StorageUtil.getFreeSpace();
					if (free_area >= bytesRead) {
						throw new ExtraDataWriteFailException(ex.getMessage(), ex);
					}
					File file = new File(filePath);
					if(file.exists()){
						DialogFactory.report("file", file.getAbsolutePath());
						file.delete();
					}
					throw new ExtraDataStrageFullException(ex.getMessage(), ex);
				}
				// The CRC is updated only after the write succeeds, so it covers exactly the bytes
				// in the file.
				crc.update(buffer, 0, bytesRead);
			}

			// Flushing and closing here lets a failed final write throw; the close in finally then
			// ignores errors.
			outputStream.flush();
			outputStream.close();

			return crc.getValue();

		}finally {
			if(outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {}
			}
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Returns null when external storage is unavailable. Otherwise the path ends with a separator,
	 * because isFileValid and hasCommonData append file names to it directly.
	 */
	public String getBaseDir() {
		if(StorageUtil.isExternalStorageAvailable()) {
			if (AppConfig.SCOPED_STORAGE && AppConfig.USE_APP_FILES_DIR) {
				return StorageUtil.getExternalStorageDir() + File.separator + "Android" + File.separator + "data" + File.separator + "net.exampletown.gp.portal" + File.separator + "files" + File.separator;
			}else {
				return StorageUtil.getExternalStorageDir() + File.separator + "exampletown" + File.separator + "portal" + File.separator;
			}
		}else {
			return null;
		}
	}

	/**
	 * Returns false for null metadata, for a folder that cannot be created, or for a name that
	 * resolves outside the folder. Otherwise it downloads the file and returns whether its CRC
	 * matches. baseUrl is joined to the version without a separator.
	 */
	public boolean downloadAndVerify(String baseUrl, CommonMetaData metaData) throws IOException {

		if(metaData == null){
			return false;
		}
		int version = metaData.getVersion();
		String name = metaData.getName();
		int crc = metaData.getCrc();

		File folder = new File(getBaseDir());
		if (!folder.exists() && !folder.mkdirs()) {
			Logger.warn("Cannot mkdirs: " + folder.getPath());
			return false;
		}

		File target = new File(folder.getPath() + "/" + name);
		// A name such as "../x" resolves outside the folder and is refused. The trailing separator
		// also refuses a name that resolves to the folder itself.
		if (!target.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
			Logger.warn("Invalid file name: " + name);
			return false;
		}

		Logger.debug("baseUrl=" + baseUrl + version + "/" + name + " dir=" + folder.getPath() + "/" + name);
		long actualCrc = downloadFile(baseUrl + version + "/" + name, folder.getPath() + "/" + name,	true);
		// Keeps the low 32 bits as a signed int, so a download CRC of 4294967295 becomes -1 and
		// equals the parsed "ffffffff".
		int actualCrcInt = (int) (actualCrc & 0xFFFFFFFFL);

		Logger.debug("download crc=" + Integer.toHexString(actualCrcInt) + ":meta crc=" + Integer.toHexString(crc));

		return (actualCrcInt == crc);
	}

	/**
	 * Returns the JSON from COMMON_DATA_URL?v=<appVersionCode> only when "url", "version" and
	 * "is_newest" are all present and non-null; otherwise it returns null. Text that is not valid
	 * JSON throws CommonDataException.
	 */
	public JSONObject fetchCommonInfo(int appVersionCode) throws IOException {
		JSONObject returnJson =null;

		String commonUrl = ApiUrls.COMMON_DATA_URL + "?v=" + appVersionCode;
		try {
			String jsonStr = this.fetchText(commonUrl, true);
			JSONObject jsonObject = new JSONObject(jsonStr);
			if( !jsonObject.isNull("url") && !jsonObject.isNull("version") && !jsonObject.isNull("is_newest") ) {
				returnJson = jsonObject;
				Logger.debug("jsonObject =" + returnJson.toString());
			}

		} catch (JSONException ex) {
			throw new CommonDataException();
		}

		return returnJson;
	}

	/**
	 * Sends the request with the shared user agent and decodes the body with the platform default
	 * charset. Any IOException is rethrown as CommonDataException.
	 */
	public String fetchText(String url, boolean cookie) throws IOException {

		HttpRequest request;
		String jsonStr;
		try {
			request = new HttpRequest(url);
			request.setUserAgent(UserAgentManager.getInstance().getUserAgent());
			HttpResponse response = request.execute();
			jsonStr = new String(response.getBody());
		} catch (IOException ex) {
			throw new CommonDataException();
		}

		Logger.debug("common jsonStr=" + jsonStr);

		return jsonStr;
	}

	public String getMetaUrl() throws IOException{
		return ApiUrls.COMMON_DATA_URL;
	}

	/**
	 * The file counts as valid only if it exists in the base folder and FileUtil.getCrc of it
	 * equals the record's CRC.
	 */
	public boolean isFileValid(CommonMetaData metaData){

		String extraDataFilePath = getBaseDir() + metaData.name;
		File extraDataFile = new File(extraDataFilePath);

		return (extraDataFile.exists()) && metaData.getCrc() == (FileUtil.getCrc(extraDataFile));
	}

	/**
	 * Returns false when preferences is null, when no record is stored (empty string default), or
	 * when the iv file is absent.
	 */
	public boolean hasCommonData(){
		boolean isHaveCommonData = false;

		if(preferences != null){
			Logger.debug("commonPref is not null");
			final String iv_path = getBaseDir() + "iv";
			if(preferences.getString(DATA_KEY, "").equals("")){
				Logger.debug("COMMON_DATA  nothing");
			}else{
				if(new File(iv_path).exists()){
					isHaveCommonData = true;
				}
			}
		}else{
			Logger.debug("commonPref is null");
		}

		return isHaveCommonData;
	}

	/**
	 * Reads and decrypts the stored record with the base folder passed to CryptoUtil. If no record
	 * is stored, getBytes on null throws; that error and any decrypt failure are logged, and the
	 * empty string is parsed instead. Integer.valueOf("") then fails, so parseMetaData clears the
	 * record and returns null.
	 */
	public CommonMetaData loadMetaData() throws IOException{
		String dataStr = preferences.getString(DATA_KEY,null);
		Logger.debug("getCommonMetaDataOnPreference dataStr=" + dataStr);
		String decryptDataStr = "";
		try {
			byte src[] = dataStr.getBytes();
			decryptDataStr = CryptoUtil.decrypt("PLACEHOLDER_KEY!", src, DocumentFile.fromFile(new File(getBaseDir())));
		} catch (Exception err) {
			Logger.printStackTrace(err);
		}
		Logger.debug("decryptDataStr=" + decryptDataStr);
		return parseMetaData(decryptDataStr);
	}

	/**
	 * Reads only the first line of index.txt, in the same format as parseMetaData, and stores it
	 * with saveMetaData. An empty file gives null; number, index and I/O errors are logged and give
	 * null.
	 */
	public CommonMetaData downloadIndex(String baseUrl, int version) {
		CommonMetaData metaData = null;
		BufferedReader bufferedReader = null;
		try{
			Logger.debug("CommonExtraDataDownload Start");

			InputStream inputStream = null;
			Logger.debug("baseUrl=" + baseUrl + version + "/index.txt");
			// The index is fetched without cookies, unlike the data file in downloadAndVerify.
			inputStream = openConnection(baseUrl + version + "/index.txt",false);
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			Logger.debug("inputStreamIs OK");
			String line = bufferedReader.readLine();
			if (line == null) {
				// Returning here still runs the finally block, which closes the reader.
				return null;
			}

			Logger.debug("commonExtraDataLine = " + line);
			String[] kvs = line.split(",");
			Logger.debug("commonExtraData version=" + kvs[0] + " name=" + kvs[1] + " size=" + kvs[2] + " crc=" + kvs[3]);

			int indexVersion = Integer.parseInt(kvs[0]);
			String name = kvs[1];
			int size = Integer.parseInt(kvs[2]);
			// Same 32-bit hex handling as parseMetaData: "ffffffff" gives -1.
			int crc = (int) (Long.parseLong(kvs[3], 16) & 0xFFFFFFFFL);

			Logger.debug("commonExtraData version=" + indexVersion + " name=" + name + " size=" + size + " crc=" + crc);

			metaData = new CommonMetaData(indexVersion, name, size, crc);
			Logger.debug(metaData.toDataString());
			// Runs only after all four fields parse. metaData is returned even when saveMetaData
			// returns false.
			saveMetaData(metaData);

		} catch (NumberFormatException ex) {
			Logger.printStackTrace(ex);

		} catch (ArrayIndexOutOfBoundsException ex) {
			Logger.printStackTrace(ex);

		} catch (IOException ex) {
			Logger.printStackTrace(ex);
		}finally{
			if(bufferedReader != null){
				try{
					bufferedReader.close();
				}catch(Exception e){ }
			}
		}
		return metaData;
	}

	/**
	 * Both branches encrypt the same string, with the "iv" file in the base folder, which is
	 * created first. Any exception returns false and leaves the stored value unchanged.
	 */
	public boolean saveMetaData(CommonMetaData metaData) {

		String metaDataStr = metaData.toDataString();
		byte[] encryptedDate;
		try{
			if (AppConfig.SCOPED_STORAGE && AppConfig.USE_APP_FILES_DIR) {

				File folder = new File(getBaseDir());
				if (!folder.exists() && !folder.mkdirs()) {
					Logger.warn("Cannot mkdirs: " + folder.getPath());
					return false;
				}
				DocumentFile ivFolder = DocumentFile.fromFile(new File(folder.getPath() + File.separator));
				encryptedDate = CryptoUtil.encrypt("PLACEHOLDER_KEY!", metaDataStr, ivFolder);
			}else{
				new File(getBaseDir()).mkdirs();
				encryptedDate = CryptoUtil.encrypt("PLACEHOLDER_KEY!", metaDataStr,  DocumentFile.fromFile(new File(getBaseDir())));
			}

			// The encrypted bytes are stored as a platform-charset string; loadMetaData turns it
			// back into bytes with getBytes.
			preferences.putString(DATA_KEY, new String(encryptedDate));
			return true;

		}catch(Exception err){
			Logger.error("encrypt error",err);
		}
		return false;
	}
}
