package net.dalrivik.portal.service;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.dalrivik.portal.logic.SoundFileDownloader;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.SoundFile;
import net.dalrivik.portal.util.Logger;

/**
 * The portal's sound: the BGM of the page the main WebView shows, and short sound effects. Both
 * play from the app's private files. A file the app lacks is fetched by SoundFileDownloader
 * (SOUND_DOWNLOAD_URL?file_name=NAME, which must answer exactly the size below); it then reports to
 * completeDownloadFile, and a BGM whose page still shows starts. Nothing plays while the page has
 * switched the BGM off (Portal.setBgmFlag(false), BaseWebActivity's bgm flag).
 * <p>
 * Which file a page plays (matched on the URL the main WebView starts to load; these are the pages
 * PortalWebViewClient refreshes the sound setting on):
 * <ul>
 * <li>ApiUrls.DOMAIN + "/top", and URLs with "/top/index": bgm_top_1.wav or bgm_top_2.wav, picked
 * by the page's random key
 * <li>URLs starting with ApiUrls.MACHINE_PAGE_URL: bgm_machine.wav
 * <li>URLs ending in "/item/box" or "/item/presentBox": bgm_item.wav
 * <li>URLs ending in "/status/profile": bgm_profile.wav
 * <li>URLs ending in "/event/top": bgm_event.wav
 * <li>any other page: no BGM (the playing one stops)
 * </ul>
 * A sound effect NAME plays NAME.wav: "mixse" (mixse.wav) on the figure composite page.
 */
public class PortalAudioService {

    /** Every sound file and its size in bytes, which the download must match. */
    static final Map<String, Integer> FILE_SIZES = new HashMap<>();
    static {
        for (String name : new String[] {"bgm_top_1.wav", "bgm_top_2.wav", "bgm_machine.wav",
                "bgm_item.wav", "bgm_profile.wav", "bgm_event.wav", "mixse.wav"}) {
            FILE_SIZES.put(name, 444);
        }
    }
    private static final String[] TOP_BGM = {"bgm_top_1.wav", "bgm_top_2.wav"};

    private static boolean bgmOn = true;
    /** The BGM the current page plays, or null. */
    private static String bgmFile;
    private static MediaPlayer bgmPlayer;
    private static final Set<String> downloading = new HashSet<>();

    static String bgmFileFor(String url, long randomKey) {
        if (url.equals(ApiUrls.DOMAIN + "/top") || url.contains("/top/index")) {
            return TOP_BGM[(int) Math.abs(randomKey % TOP_BGM.length)];
        } else if (url.startsWith(ApiUrls.MACHINE_PAGE_URL)) {
            return "bgm_machine.wav";
        } else if (url.endsWith("/item/box") || url.endsWith("/item/presentBox")) {
            return "bgm_item.wav";
        } else if (url.endsWith("/status/profile")) {
            return "bgm_profile.wav";
        } else if (url.endsWith("/event/top")) {
            return "bgm_event.wav";
        }
        return null;
    }

    /** Stops the BGM and plays the one of the page at url; the same BGM just goes on. */
    public static synchronized void stopAndPlayBGMfromPath(Context context, String url, long randomKey) {
        String file = bgmFileFor(url, randomKey);
        if (file != null && file.equals(bgmFile) && bgmPlayer != null) {
            return;
        }
        stopBGM();
        bgmFile = file;
        startBGM(context);
    }

    public static synchronized void playSE(Context context, String name) {
        if (!bgmOn) {
            return;
        }
        MediaPlayer player = play(context, name + ".wav", false);
        if (player != null) {
            player.setOnCompletionListener(MediaPlayer::release);
        }
    }

    /** SoundFileDownloader is done with fileName (it may have failed). */
    public static synchronized void completeDownloadFile(Context context, String fileName) {
        downloading.remove(fileName);
        if (fileName.equals(bgmFile) && context.getFileStreamPath(fileName).exists()) {
            startBGM(context);
        }
    }

    /** Follows the page's BGM switch: off stops the BGM, on plays the current page's. */
    public static synchronized void setBgmFlag(Context context, boolean on) {
        bgmOn = on;
        if (on) {
            startBGM(context);
        } else {
            stopBGM();
        }
    }

    private static void startBGM(Context context) {
        if (bgmOn && bgmFile != null && bgmPlayer == null) {
            bgmPlayer = play(context, bgmFile, true);
        }
    }

    private static void stopBGM() {
        if (bgmPlayer != null) {
            bgmPlayer.release();
            bgmPlayer = null;
        }
    }

    /** Plays the file, or starts its download when the app lacks it (then null). */
    private static MediaPlayer play(Context context, String fileName, boolean loop) {
        File file = context.getFileStreamPath(fileName);
        if (!file.exists()) {
            if (FILE_SIZES.containsKey(fileName) && downloading.add(fileName)) {
                new SoundFileDownloader(context.getApplicationContext())
                        .execute(new SoundFile(fileName, FILE_SIZES.get(fileName)));
            }
            return null;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(file.getPath());
            player.setLooping(loop);
            player.prepare();
            player.start();
            return player;
        } catch (Exception e) {
            Logger.error(e);
            player.release();
            return null;
        }
    }
}
