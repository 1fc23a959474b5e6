/*
 * Builds a User-Agent string from a base agent plus the device model, a key suffix and a
 * maintenance marker, and keeps a twelve-character alphanumeric key cached in memory and in the
 * file "exua". One shared instance holds both fields and is created lazily by getInstance.
 * ensureUaKey looks for the key in order: memory, then the file, then
 * PortalConfigChecker.fetchUaKey, which runs either on the calling thread or on an AsyncTask when
 * a callback is given. setUaKey writes to the file only keys that match the pattern, so the
 * "ERROR2" placeholder lives in memory only. getUserAgent returns null until setBaseAgent or
 * setUserAgent has been called.
 */
package net.dalrivik.portal.model;

import android.os.AsyncTask;

import java.io.IOException;

import net.dalrivik.portal.logic.PortalConfigChecker;
import net.dalrivik.portal.util.FileUtil;
import net.dalrivik.portal.util.Logger;

public class UserAgentManager {

    private static UserAgentManager instance = null;

    /**
     * Holds the caller's string, a space and the device model, as built by setBaseAgent; while it
     * is null, getUserAgent returns null.
     */
    private String baseAgent = null;
    /**
     * Holds a twelve-character alphanumeric key, the placeholder ERROR2 when no key could be
     * fetched, whatever the file contained, or null before any load.
     */
    private String uaKey = null;

    private UserAgentManager(){
    }

    public static UserAgentManager getInstance(){

        if(instance == null){
            instance = new UserAgentManager();
        }

        return instance;
    }

    /**
     * Receives true when a key was found or fetched, and false when ERROR2 had to be stored
     * instead.
     */
    public interface UserAgentCallback{
        void run(boolean sucsess);
    }

    /**
     * 端末に保存されているUAKeyから ファイル名「exua」を読み込み 自身のフィールドに設定
     * @return exuaの内容
     */
    public String loadUaKeyFromFile() {

        Logger.debug("getUaKeyFromFile");

        String uakey = null;
        try {
            // The file content is stored in uaKey without a pattern check; on IOException the
            // field keeps its old value and null is returned.
            uakey = FileUtil.readFile("exua");
            this.uaKey = uakey;
        } catch (IOException e) {
            Logger.logException(e);
        }

        return uakey;
    }

    /**
     *  uaKeyの設定が無い場合 ファイルまたはconfigからUAKeyを取得する
     *  (コールバックがあればconfigからの取得は非同期で行う)
     */
    public boolean ensureUaKey(final UserAgentCallback callback){

        // This is the method's return value; on the asynchronous path it stays true even though
        // the outcome is not yet known.
        boolean uaKeyExsist = true;
        // Set when the fetch runs on an AsyncTask, so that the callback call at the end is skipped
        // and onPostExecute reports the outcome instead.
        boolean useAsynchronous = false;

        // プロパティにuaKeyがあれば問題ないので 何もしない
        if(this.uaKey != null && this.uaKey.matches("^[a-zA-Z0-9]{12}$")){

        } else {

            // uaKeyをファイルから取得する
            String key = loadUaKeyFromFile();
            // Any non-null file content is accepted and passed to setUaKey, even if it does not
            // match the twelve-character pattern.
            if(key == null){
                // ファイルにに保存されてなければ configから取得する
                // コールバックがあれば非同期処理にするので 結果はコールバックで伝えます
                if(callback == null){
                    // Runs on the calling thread because there is no callback to report a later
                    // result to.
                    key = PortalConfigChecker.fetchUaKey();
                    if(key == null) {
                        // ERROR2 fails the twelve-character pattern, so setUaKey keeps it in
                        // memory but does not write it to the file; the pattern check at the top
                        // then fails on the next ensureUaKey call, and the lookup is retried.
                        key = "ERROR2"; // ERROR 2: UAのキー取得できず
                        uaKeyExsist = false;
                    }
                    setUaKey(key);
                } else {

                    useAsynchronous = true;

                    // doInBackground runs on a worker thread and onPostExecute on the main thread;
                    // ensureUaKey has already returned true before the key arrives.
                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... voids) {
                            return PortalConfigChecker.fetchUaKey();
                        }

                        @Override
                        protected void onPostExecute(String key) {

                            boolean configOk = true;

                            // configから取得したUaKeyが無かったらエラーなのでエラーコードをuaKeyに入れる
                            if (key == null) {
                                key = "ERROR2"; // ERROR 2: UAのキー取得できず
                                configOk = false;
                            }

                            setUaKey(key);

                            // The callback runs after setUaKey, so uaKey is already updated when
                            // the callback runs.
                            callback.run(configOk);
                        }

                    }.execute();
                }
            } else {
                // ファイルから取得できたらUaKeyとしてプロパティに設定
                setUaKey(key);
            }
        }

        // This covers the memory, file and synchronous-fetch paths; the asynchronous path reports
        // from onPostExecute, so the callback runs once on each path.
        if(!useAsynchronous && callback != null) callback.run(uaKeyExsist);

        return uaKeyExsist;

    }

    /**
     * UAKey(半角英数12文字)の値をファイルに保存する
     * @param uaKey 保存するUAKey
     */
    private void saveUaKeyToFile(String uaKey) {

        Logger.debug("setUaKeyToFile:"+uaKey);

        try {
            // Overwrites any earlier content of "exua" with the new key.
            FileUtil.writeFile("exua", uaKey);
            Logger.debug("UserAgent setUaKeyToFile exua : " + uaKey);
        } catch (IOException e) {
            Logger.logException(e);
            Logger.debug("UserAgent setUaKeyToFile : "+false);
        }
    }

    /**
     * UserAgentを構成しUserAgentとして取得する
     * (AppConfigの設定に従う)
     *
     * UserAgentの構成
     *     基本設定 baseAgent : setBaseAgentで設定した文字列 + 端末のモデル名
     *     キー設定           : " gpua_" または " spua_" + uaKey
     *     メンテ情報           : メンテナンス中 (AppConfig.isMaintenance == true) の場合 "Maintenance"
     *
     * @return UserAgentに設定する文字列 (baseAgentが未設定ならnull)
     */
    public String getUserAgent(){

        if(this.baseAgent == null) return null;

        // uaKeyのとりだし処理
        if(this.uaKey == null){
            // If the file is missing or unreadable, uaKey stays null and no key suffix is added
            // below.
            loadUaKeyFromFile();
        }

        String uaSuffix = "";

        // Any non-null key is appended, including ERROR2. For example, base "App/1.0 Pixel", key
        // "abc123def456" and a Google Play build give "App/1.0 Pixel gpua_abc123def456".
        if(this.uaKey != null){
            // 判別し、gpua_か spua_かを判定する
            if(AppConfig.isGooglePlay){
                // gpua_にする
                uaSuffix = " gpua_" + this.uaKey;
            } else {
                // spua_にする
                uaSuffix = " spua_" + this.uaKey;
            }
        }

        // メンテナンス中なら伝播する
        if(AppConfig.isMaintenance) {
            // No space is inserted, so the result reads "...gpua_abc123def456Maintenance", or
            // "App/1.0 PixelMaintenance" when there is no key.
            uaSuffix += "Maintenance";
        }

        return baseAgent + uaSuffix;
    }

    public void setUaKey(String uaKey) {
        this.uaKey = uaKey;

        // uaKey must be non-null, since matches is called on it; only keys of twelve letters or
        // digits are saved to the file.
        if(this.uaKey.matches("^[a-zA-Z0-9]{12}$")){
            saveUaKeyToFile(this.uaKey);
        }
    }

    public void setUserAgent(String userAgent) {
        setBaseAgent(userAgent);
    }

    /**
     * The callback is not stored; it is only passed to a single ensureUaKey run.
     */
    public void addListener(UserAgentCallback callback) {
        ensureUaKey(callback);
    }

    public void setBaseAgent(String base_agent) {
        // The model is appended to the argument rather than to the current baseAgent, so repeated
        // calls replace the value instead of stacking models.
        this.baseAgent = base_agent + " " + android.os.Build.MODEL;
    }
}
