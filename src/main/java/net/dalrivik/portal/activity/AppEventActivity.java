/*
 * Opens the play page for the last-played app in the web activity and closes itself. Once
 * validation completes, it creates the preferences, builds the URL, starts the web activity with
 * clear_view set, and finishes.
 */
package net.dalrivik.portal.activity;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import net.dalrivik.portal.jsinterface.JSInterface;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.AppPreferences;
import net.dalrivik.portal.model.ExtraBundle;

/**
 * Start application event page on WebView.
 */
public class AppEventActivity extends BaseWebActivity {
  private static final String[] inExtraKeys = new String[] {};
  private static final String[] outExtraKeys = new String[] {};

  /**
   * Created in onInputValidateComplete, so getAppId and getUrl work only after that point.
   */
  private AppPreferences mAppShared;

  @Override
  protected List<ExtraBundle> getInput() {
    return null;
  }

  @Override
  protected JSInterface getJSInterface() {
    return null;
  }

  @Override
  protected List<ExtraBundle> getOutput() {
    return null;
  }

  public int getAppId() {
    return mAppShared.getInt("last_play_app_id", Integer.MIN_VALUE);
  }

  @Override
  protected String getUrl() {
    // A stored id of 42 gives playUrl + "&machine_id=42". With none stored, Integer.MIN_VALUE is
    // used instead.
    return ApiUrls.playUrl + "&machine_id=" + getAppId();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onInputValidateComplete(int resultCode) {
    mAppShared = new AppPreferences(this);
    super.onInputValidateComplete(resultCode);

    Intent intent = makeIntentForWebActivity(getUrl());
    intent.putExtra("clear_view", true);
    startActivity(intent);

    finish();
  }

  @Override
  protected void onOutputValidateComplete(int resultCode) {
  }
}
