package net.dalrivik.portal.model;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

/**
 * Every URL the app calls, built from one base: BASE_URL, the system property "portal.base.url"
 * (default http://127.0.0.1:18080, the stand-in server in stubs/server). Paths under the base:
 *
 * API (model and logic code)
 *   GET  /api/download/info?id=&is_install_small=&ua=     DOWNLOAD_INFO_URL  {"url": base dir ending in "/"}
 *   GET  /api/download/version?id=&v=&is_install_small=&ua=&has=&dbs=&path=
 *                                                         VERSION_INFO_URL   {"is_newest","normal_version","light_version","isExtSmallFlg"}
 *   GET  /api/app/external?id=                            EXTERNAL_CHECK_URL {"external":0|1,"union":0|1}
 *   GET  /api/app/playing?id=                             PLAYING_CHECK_URL  {"playing":0|1}
 *   POST /api/app/installStat (app_id, is_small, version)  INSTALL_STAT_URL   200, body ignored
 *   GET  /api/common/info?v=                              COMMON_DATA_URL    {"url","version","is_newest"}
 *   GET  /api/figure/crc                                  FIGURE_CRC_URL     hex CRC32, no newline
 *   GET  /api/figure/data                                 FIGURE_URL         figure bytes
 *   GET  /api/avatar                                      AVATAR_URL         avatar bytes
 *   GET  /api/sound?file_name=                            SOUND_DOWNLOAD_URL sound file bytes
 *   (callers add /downloader/downloadLog, /downloader/resourceMoveLog, /gameapp/hasDownloaderApp,
 *   /page/contents/setting/detail to baseUrl/BASE_URL themselves)
 * Pages (WebView)
 *   DOMAIN = baseUrl = PORTAL_URL = portalUrl = BASE_URL; SECOND_DOMAIN = scheme://host (no port);
 *   PORTAL_HOST = host. /top mainUrl, /menu MENU_URL, /noheader NO_HEADER_URL, /machine
 *   MACHINE_PAGE_URL, /sns snsUrl, /game gameUrl, /notice noticeUrl, /page/contents/uninstall
 *   WEB_URL, /friend/select selectFriendUrl, /machine/play?from=app playUrl,
 *   /gameapp/currentResult currentResultUrl, /gameapp/adjusted gameResultUrl,
 *   /gameapp/forceAdjustment FORCE_GAME_CLOSE_URL, /gameapp/finishTrial FINISH_TRIAL_URL,
 *   /gameapp/error errorPageUrl, /gameapp/list gameAppUrl, /store storeUrl.
 *   HEADER_FILE = metaUri = /api/header/header.json: only its last segment is used, as a local
 *   file name.
 */
public class ApiUrls {
    public static final String BASE_URL = System.getProperty("portal.base.url", "http://127.0.0.1:18080");
    private static final URI BASE = URI.create(BASE_URL);

    public static final String baseUrl = BASE_URL;
    public static final String DOMAIN = BASE_URL;
    public static final String SECOND_DOMAIN = BASE.getScheme() + "://" + BASE.getHost();
    public static final String PORTAL_HOST = BASE.getHost();
    public static final String PORTAL_URL = BASE_URL;
    public static final String portalUrl = BASE_URL;

    public static final String mainUrl = BASE_URL + "/top";
    public static final String MENU_URL = BASE_URL + "/menu";
    public static final String NO_HEADER_URL = BASE_URL + "/noheader";
    public static final String MACHINE_PAGE_URL = BASE_URL + "/machine";
    public static final String snsUrl = BASE_URL + "/sns";
    public static final String gameUrl = BASE_URL + "/game";
    public static final String noticeUrl = BASE_URL + "/notice";
    public static final String WEB_URL = BASE_URL + "/page/contents/uninstall";
    public static final String selectFriendUrl = BASE_URL + "/friend/select";
    public static final String playUrl = BASE_URL + "/machine/play?from=app";
    public static final String currentResultUrl = BASE_URL + "/gameapp/currentResult";
    public static final String gameResultUrl = BASE_URL + "/gameapp/adjusted";
    public static final String FORCE_GAME_CLOSE_URL = BASE_URL + "/gameapp/forceAdjustment";
    public static final String FINISH_TRIAL_URL = BASE_URL + "/gameapp/finishTrial";
    public static final String errorPageUrl = BASE_URL + "/gameapp/error";
    public static final String gameAppUrl = BASE_URL + "/gameapp/list";
    public static final String storeUrl = BASE_URL + "/store";
    public static final String HEADER_FILE = BASE_URL + "/api/header/header.json";
    public static final String metaUri = HEADER_FILE;

    public static final String DOWNLOAD_INFO_URL = BASE_URL + "/api/download/info";
    public static final String VERSION_INFO_URL = BASE_URL + "/api/download/version";
    public static final String EXTERNAL_CHECK_URL = BASE_URL + "/api/app/external";
    public static final String PLAYING_CHECK_URL = BASE_URL + "/api/app/playing";
    public static final String INSTALL_STAT_URL = BASE_URL + "/api/app/installStat";
    public static final String COMMON_DATA_URL = BASE_URL + "/api/common/info";
    public static final String FIGURE_CRC_URL = BASE_URL + "/api/figure/crc";
    public static final String FIGURE_URL = BASE_URL + "/api/figure/data";
    public static final String AVATAR_URL = BASE_URL + "/api/avatar";
    public static final String SOUND_DOWNLOAD_URL = BASE_URL + "/api/sound";

    /** Coin amounts offered for charging, ascending (Paging stops at the first above the limit). */
    public static final List<Integer> PAGE_SIZES = Arrays.asList(20, 40, 100, 200, 500, 1000);
    public static final int[] pushOrders = {0, 1};
    public static final int[] reelSpeeds = {1, 2, 3};
}
