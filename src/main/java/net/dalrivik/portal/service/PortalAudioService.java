package net.dalrivik.portal.service;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;

import net.dalrivik.portal.logic.SoundFileDownloader;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.HttpRequest;
import net.dalrivik.portal.model.HttpResponse;
import net.dalrivik.portal.model.SoundFile;
import net.dalrivik.portal.model.UserAgentManager;
import net.dalrivik.portal.util.BackgroundTask;
import net.dalrivik.portal.util.Logger;

/**
 * The portal's sound: the BGM of the page the main WebView shows, and short sound effects. Both
 * play from the app's private files. A file the app lacks is fetched by SoundFileDownloader
 * (SOUND_DOWNLOAD_URL?file_name=NAME, which must answer exactly the size that SOUND_DOWNLOAD_URL
 * lists for NAME in its "name,size" lines); it then reports to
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
            if (downloading.add(fileName)) {
                new SoundSizeTask(context.getApplicationContext(), fileName).execute();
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

    /** Looks up the file's size in the server's sound list, then hands the file to SoundFileDownloader. */
    private static class SoundSizeTask extends BackgroundTask<Void> {
        private final Context context;
        private final String fileName;

        SoundSizeTask(Context context, String fileName) {
            this.context = context;
            this.fileName = fileName;
        }

        @Override
        protected Runnable doInBackground(Void... params) {
            try {
                HttpRequest request = new HttpRequest(ApiUrls.SOUND_DOWNLOAD_URL);
                request.setUserAgent(UserAgentManager.getInstance().getUserAgent());
                HttpResponse response = request.execute();
                String list = response.getStatusCode() == HttpURLConnection.HTTP_OK ? new String(response.getBody(), "UTF-8") : "";
                for (String line : list.split("\n")) {
                    final String[] entry = line.trim().split(",");
                    if (entry.length == 2 && entry[0].equals(fileName)) {
                        final int size = Integer.parseInt(entry[1]);
                        return new Runnable() {
                            @Override
                            public void run() {
                                new SoundFileDownloader(context).execute(new SoundFile(fileName, size));
                            }
                        };
                    }
                }
            } catch (IOException | NumberFormatException e) {
                Logger.error(e);
            }
            completeDownloadFile(context, fileName);
            return null;
        }
    }
}
