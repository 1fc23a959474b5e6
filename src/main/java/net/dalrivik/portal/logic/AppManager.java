package net.dalrivik.portal.logic;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import net.dalrivik.portal.activity.ExtraDataDownloadActivity;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.AppPreferences;

/**
 * The game apps: installed-app lookups, the last played game (kept in the app's preferences by
 * launchApp), launching a game, and the portal page of a game.
 * <p>
 * A game is launched through its launcher activity. Each game package ships the extra data
 * downloader under a fixed class name (DOWNLOADER_CLASS_NAME), which answers the portal's results
 * like ExtraDataDownloadActivity does.
 */
public class AppManager {

	static final String GAME_CLASS_NAME = "net.dalrivik.game.activity.GameActivity";
	static final String DOWNLOADER_CLASS_NAME = ExtraDataDownloadActivity.class.getName();

	private final Context context;
	private final PackageManager packageManager;

	public AppManager(Context context) {
		this.context = context;
		this.packageManager = context.getPackageManager();
	}

	// installed apps

	/** The installed app's info, or null (not installed, or no name). */
	private ApplicationInfo info(String packageName) {
		try {
			return packageManager.getApplicationInfo(packageName, 0);
		} catch (Exception e) {
			return null;
		}
	}

	public boolean isInstalled(String packageName) {
		return info(packageName) != null;
	}

	/** The app's label, or "" when it isn't installed. */
	public String getTitle(String packageName) {
		ApplicationInfo info = info(packageName);
		return info == null ? "" : packageManager.getApplicationLabel(info).toString();
	}

	/** The app's icon, or null when it isn't installed. */
	public Bitmap getAppIcon(String packageName) {
		ApplicationInfo info = info(packageName);
		if (info == null) {
			return null;
		}
		Drawable icon = packageManager.getApplicationIcon(info);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()),
				Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		icon.draw(canvas);
		return bitmap;
	}

	/** The app's icon as Base64 PNG for the page, or "" when it isn't installed. */
	public String getIconString(String packageName) {
		Bitmap icon = getAppIcon(packageName);
		if (icon == null) {
			return "";
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		icon.compress(Bitmap.CompressFormat.PNG, 100, png);
		return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
	}

	// the last played game

	/** The game's app id, also its machine id on the portal; -1 before any game was launched. */
	public int getAppId() {
		return new AppPreferences(context).getInt("last_play_app_id", -1);
	}

	public int getMachineId() {
		return getAppId();
	}

	public String getLastAppPackageName() {
		return new AppPreferences(context).getString("last_play_package_name", null);
	}

	public String getLastAppName() {
		return getTitle(getLastAppPackageName());
	}

	public String getAppName() {
		return getLastAppName();
	}

	public String getName() {
		return getLastAppName();
	}

	/** The portal lists the games by app id, so the last game's index is its app id. */
	public int getLastAppIndex() {
		return getAppId();
	}

	// launching a game

	/**
	 * Starts the game of package packageName after a portal entry and records it as the last
	 * played game, with its transaction id for the in-game screens and the game result.
	 */
	public void launchApp(int appId, String packageName, boolean initFlag, boolean closeFlag, Bundle extras,
			String gameTransactionId) {
		AppPreferences pref = new AppPreferences(context);
		pref.putInt("last_play_app_id", appId);
		pref.setString("last_play_package_name", packageName);
		pref.setString("gametransaction_id", gameTransactionId);
		Bundle launchExtras = new Bundle();
		launchExtras.putString("game_transaction_id", gameTransactionId);
		if (extras != null) {
			launchExtras.putAll(extras);
		}
		launchGame(appId, getGameClassName(), initFlag, closeFlag, launchExtras);
	}

	/**
	 * Starts activity className of the last played game. closeFlag asks the game to close its play
	 * rather than resume it.
	 */
	public void launchGame(int appId, String className, boolean initFlag, boolean closeFlag, Bundle extras) {
		String packageName = getLastAppPackageName();
		if (packageName == null) {
			throw new ActivityNotFoundException("no game was played");
		}
		Intent intent = new Intent();
		intent.setClassName(packageName, className);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("app_id", appId);
		intent.putExtra("package_name", packageName);
		intent.putExtra("init_flag", initFlag);
		intent.putExtra("close_flag", closeFlag);
		if (extras != null) {
			intent.putExtras(extras);
		}
		context.startActivity(intent);
	}

	public void resumeLastApp(Bundle extras) {
		launchGame(getAppId(), getGameClassName(), false, false, extras);
	}

	// portal pages

	/** The portal page of the game with that app id. */
	public String getLaunchUrl(int appId) {
		return ApiUrls.MACHINE_PAGE_URL + "?machine_id=" + appId;
	}

	public String getAppUrl(int position) {
		return getLaunchUrl(position);
	}

	/** After a game's play is closed, the portal shows the game's page. */
	public String getCloseUrl(int machineId) {
		return getLaunchUrl(machineId);
	}

	// components inside the game packages

	/**
	 * The last game's launcher activity. A game that isn't installed has none; GAME_CLASS_NAME then
	 * stands in, and its launch fails as any would.
	 */
	public String getGameClassName() {
		String packageName = getLastAppPackageName();
		Intent launch = packageName == null ? null : packageManager.getLaunchIntentForPackage(packageName);
		return launch == null ? GAME_CLASS_NAME : launch.getComponent().getClassName();
	}

	/** The game's downloader, started by AppEntryActivity for the game's extra data. */
	public String getServiceClassName() {
		return DOWNLOADER_CLASS_NAME;
	}

	/**
	 * The game's downloader as the extra data list opens it; a package that has it is a game that
	 * keeps its own data (API 29 and later).
	 */
	public String getActivityClassName() {
		return getServiceClassName();
	}
}
