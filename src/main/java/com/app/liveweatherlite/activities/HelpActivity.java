/*
 * Pages through a set of HTML help texts in a WebView, moving one page per horizontal swipe and
 * wrapping at either end. onCreate sets up an optional banner, the interstitial and the WebView.
 * Each onResume picks the page list for the current orientation and restarts at page 0. The
 * activity is its own GestureDetector listener: onTouchEvent hands events to the detector, which
 * calls onFling, which calls nextScreen or previousScreen, and both of these end in
 * displayHelpScreen. Every page shown, including the first one on resume, counts toward the
 * interstitial schedule.
 */
package com.app.liveweatherlite.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.util.Xml;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.liveweatherlite.R;
import com.app.liveweatherlite.ads.UtilAds;
import com.app.liveweatherlite.application.LiveWeatherApp;
import com.app.liveweatherlite.util.InfosWrapper;
import com.app.liveweatherlite.util.ScreenNames;
import com.app.liveweatherlite.util.Util;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class HelpActivity extends AppCompatActivity implements GestureDetector.OnGestureListener {
  /**
   * Fling thresholds in pixels and pixels per second: horizontal travel must exceed 60, vertical
   * drift must stay at or under 250, and horizontal speed must exceed 100.
   */
  private static final int SWIPE_MIN_DISTANCE = 60;
  private static final int SWIPE_MAX_OFF_PATH = 250;
  private static final int SWIPE_THRESHOLD_VELOCITY = 100;
  /**
   * Landscape has a fourth page after the same three pages used in portrait.
   */
  private int[] portraitHelpsTxtId =
      new int[] {R.string.help1_txt, R.string.help2_txt, R.string.help3_txt};
  private int[] landscapeHelpsTxtId =
      new int[] {R.string.help1_txt, R.string.help2_txt, R.string.help3_txt, R.string.help4_txt};
  /**
   * Points at one of the two arrays above; configureHelpsTxt sets it before any page is displayed.
   */
  private int[] helpsTxtId;
  private GestureDetector gestureDetector;
  private LinearLayout contentLayout;
  private WebView webView;
  /**
   * Index into helpsTxtId of the page currently on screen.
   */
  private int currentHelpId = 0;
  private TextView pages;
  private AdView adView;
  private InterstitialAd interstitialAd;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.help);
    RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.adView);
    // The banner is built only if the layout has an ad container that is not GONE. Otherwise
    // adView stays null, which is why every lifecycle method checks it.
    if (adLayout != null && adLayout.getVisibility() != View.GONE) {
      // Create the adView.
      adView = new AdView(this);
      adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
      adView.setAdSize(AdSize.SMART_BANNER);
      adLayout.addView(adView);

      // Initiate a generic request to load it with an ad.
      AdRequest adRequest = new AdRequest.Builder().build();
      adView.loadAd(adRequest);
    }
    this.configureInterstitialAd();
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    setupViews();
    // The detector reports back to this activity's own OnGestureListener methods.
    gestureDetector = new GestureDetector(this);
  }

  protected void onResume() {
    super.onResume();
    if (adView != null) {
      adView.resume();
    }
    // Orientation is read again on each resume and the page resets to the first one, so after a
    // rotation the screen shows page 1 of the matching list.
    configureHelpsTxt();
    displayHelpScreen(0);
    sendScreenView(this);
  }

  @Override
  public void onPause() {
    if (adView != null) {
      adView.pause();
    }
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (adView != null) {
      adView.destroy();
    }
    // The WebView is removed from its parent before it is destroyed.
    contentLayout.removeAllViews();
    webView.destroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.help_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean dispatched;
    Intent intent;
    switch (item.getItemId()) {
      case android.R.id.home:
        Intent upIntent = new Intent(this, MeteoActivity.class);
        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
          // This activity is NOT part of this app's task, so create a new task
          // when navigating up, with a synthesized back stack.
          TaskStackBuilder.from(this)
                  .addNextIntent(upIntent)
                  // Navigate up to the closest parent
                  .startActivities();

          this.finish();
        } else {
          // This activity is part of this app's task, so simply
          // navigate up to the logical parent activity.
          NavUtils.navigateUpTo(this, upIntent);
        }
        dispatched = true;
        break;
      // Opens the world screen on top of this one without finishing the help screen.
      case R.id.world:
        intent = new Intent(this, WorldMeteoActivity.class);
        startActivity(intent);
        dispatched = true;
        break;
      default:
        dispatched = super.onOptionsItemSelected(item);
        break;
    }
    return dispatched;
  }

  /**
   * Pro builds skip creating the interstitial and leave interstitialAd null.
   */
  private void configureInterstitialAd() {
    if (!InfosWrapper.isGooglePro()) {
      interstitialAd = new InterstitialAd(this);
      interstitialAd.setAdUnitId(this.getString(R.string.interstitial_ad_unit));
      loadInterstitialAd(false);
    }
  }

  private void loadInterstitialAd(boolean renew) {
    UtilAds.init(getApplicationContext(), renew);
    AdRequest adRequest = new AdRequest.Builder().build();
    interstitialAd.loadAd(adRequest);
  }

  private void manageInterstitialAd() {
    manageInterstitialAd(true);
  }

  /**
   * Every call counts toward the ad schedule. The ad is shown only when it is due, the device is
   * online and an ad is loaded, and a new ad is requested with renew set to true after showing.
   */
  private void manageInterstitialAd(boolean canWeDisplayAd) {
    if (!InfosWrapper.isGooglePro()) {
      Context context = getApplicationContext();
      UtilAds.incCounter(context);
      boolean mustBeDisplayed = UtilAds.mustBeDisplayed(context);
      if (mustBeDisplayed && canWeDisplayAd && Util.isConnected(context) && interstitialAd != null
              && interstitialAd.isLoaded()) {
        interstitialAd.show();
        this.loadInterstitialAd(true);
      }
    }
  }

  private void setupViews() {
    contentLayout = (LinearLayout) findViewById(R.id.content_layout);
    pages = (TextView) findViewById(R.id.pages);
    // The WebView is built in code with the application context and added to the content layout,
    // instead of being inflated from XML.
    webView = new WebView(getApplicationContext());
    contentLayout.addView(webView);
  }

  private void configureHelpsTxt() {
    int configuration = getResources().getConfiguration().orientation;
    this.helpsTxtId =
            configuration == Configuration.ORIENTATION_LANDSCAPE ? landscapeHelpsTxtId
                    : portraitHelpsTxtId;
  }

  /**
   * Ids outside the page range are ignored and leave the current page unchanged. The page text is
   * loaded as UTF-8 HTML from a string resource. The counter shows a 1-based position, so id 0 in
   * portrait shows "1/3".
   */
  private void displayHelpScreen(int id) {
    if (id >= 0 && id < helpsTxtId.length) {
      currentHelpId = id;
      webView.loadDataWithBaseURL("", this.getString(helpsTxtId[currentHelpId]), "text/html",
              Xml.Encoding.UTF_8.toString(), null);
      pages.setText((currentHelpId + 1) + "/" + helpsTxtId.length);
      manageInterstitialAd();
    }
  }

  /**
   * Wraps past the last page: with three pages, id 2 becomes 3, which is greater than 2, so it
   * resets to 0.
   */
  private void nextScreen() {
    currentHelpId++;
    if (currentHelpId > helpsTxtId.length - 1) {
      currentHelpId = 0;
    }
    displayHelpScreen(currentHelpId);
  }

  /**
   * Wraps before the first page: id 0 becomes -1 and resets to length - 1, which is 3 in
   * landscape.
   */
  private void previousScreen() {
    currentHelpId--;
    if (currentHelpId < 0) {
      currentHelpId = helpsTxtId.length - 1;
    }
    displayHelpScreen(currentHelpId);
  }

  @Override
  public boolean onTouchEvent(MotionEvent me) {
    return gestureDetector.onTouchEvent(me);
  }

  @Override
  public boolean onDown(MotionEvent e) {
    return false;
  }

  @Override
  public void onLongPress(MotionEvent e) {
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    return false;
  }

  @Override
  public void onShowPress(MotionEvent e) {
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    return false;
  }

  /**
   * Flings with more than 250 px of vertical drift are ignored. A leftward move of more than 60 px
   * at over 100 px/s shows the next page, and a rightward one shows the previous page; for
   * example, x from 400 to 300 at -500 px/s goes to the next page. Exceptions are swallowed, and
   * the method returns false on every path.
   */
  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    try {
      if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
        return false;
      }
      // right to left swipe
      if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
              && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
        this.nextScreen();
      } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
              && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
        this.previousScreen();
      }
    } catch (Exception e) {
      // nothing
    }
    return false;
  }

  /**
   * Sends one app-view hit with the help screen's name.
   */
  protected void sendScreenView(Activity context) {
    Tracker t = ((LiveWeatherApp) context.getApplication()).getTracker(
            LiveWeatherApp.TrackerName.APP_TRACKER);
    t.setScreenName(ScreenNames.HELP);
    t.send(new HitBuilders.AppViewBuilder().build());
  }
}
