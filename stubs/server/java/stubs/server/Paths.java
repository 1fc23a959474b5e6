// Part of the portal stand-in server: the URL paths it serves, the same ones
// net.dalrivik.portal.model.ApiUrls builds on its base URL.
package stubs.server;

final class Paths {
    static final String DOWNLOAD_INFO = "/api/download/info";
    static final String VERSION_INFO = "/api/download/version";
    static final String EXTERNAL_CHECK = "/api/app/external";
    static final String PLAYING_CHECK = "/api/app/playing";
    static final String INSTALL_STAT = "/api/app/installStat";
    static final String DOWNLOAD_LOG = "/downloader/downloadLog";
    static final String MOVE_LOG = "/downloader/resourceMoveLog";
    static final String HAS_DOWNLOADER_APP = "/gameapp/hasDownloaderApp";
    static final String COMMON_DATA = "/api/common/info";
    static final String FIGURE_CRC = "/api/figure/crc";
    static final String FIGURE = "/api/figure/data";
    static final String AVATAR = "/api/avatar";
    static final String UA_KEY = "/api/config/uakey";
    static final String SOUND = "/api/sound";
    static final String HEADER = "/api/header/header.json";

    private Paths() {
    }
}
