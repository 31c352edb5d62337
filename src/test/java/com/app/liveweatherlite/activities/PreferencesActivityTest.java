/*
 * Drives the preferences screen under Robolectric: each test builds the activity, taps preference
 * rows through click, then checks what Util reads back from preferences, which dialog was shown or
 * which intent was started. click finds the list row whose adapter item is the very Preference
 * object for a key, clicks it and idles the main looper. pickColor and started build on click to
 * fill the colour dialog or to collect the launched intent. Util.FORCE_REFRESH_CACHE is a static
 * flag that one test sets, so resetFlag clears it after every test.
 */
package com.app.liveweatherlite.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.app.liveweatherlite.R;
import com.app.liveweatherlite.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    private PreferencesActivity prefs;
    private Application app;

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so its preference list and
        // adapter exist before click searches them.
        prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    }

    @After
    public void resetFlag() {
        // Without this reset, the true value set by unitChangeForcesRefresh would stay in the
        // static field for tests run after it.
        Util.FORCE_REFRESH_CACHE = false;
    }

    /** Taps the preference's row in the screen's list. */
    private void click(String key) {
        ListView list = prefs.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Identity comparison: the row must hold the same Preference instance the screen
            // returns for the key; a key with no row ends in the fail below.
            if (adapter.getItem(i) == prefs.findPreference(key)) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                // Idling runs the work the click posted, such as showing a dialog or starting an
                // activity, before the caller inspects it.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row " + key);
    }

    private void pickColor(String key, String hex) {
        click(key);
        // The latest dialog is the colour dialog that the click just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The custom area's first child is the preference's dialog view; the hex text field is
        // expected to be that view's last child.
        ViewGroup v = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        ((EditText) v.getChildAt(v.getChildCount() - 1)).setText(hex);
        // The positive button closes the dialog with a positive result, which makes the preference
        // parse the typed text and persist it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A colour picked in the dialog is used by another screen; reset restores the defaults.
    @Test
    public void colorsPickedAndReset() {
        pickColor("textColor", "#FF0000");
        pickColor("secondTextColor", "#00FF00");
        // The stored colours come back as #RRGGBB strings keyed by preference key.
        HashMap<String, String> colors = Util.getColorsFromPreferences(app);
        assertEquals("#FF0000", colors.get("textColor"));
        assertEquals("#00FF00", colors.get("secondTextColor"));
        WorldMeteoActivity world = Robolectric.buildActivity(WorldMeteoActivity.class).setup().get();
        // A newly built WorldMeteoActivity reads textColor for its cities label; #FF0000 is
        // Color.RED.
        assertEquals(Color.RED, ((TextView) world.findViewById(R.id.txtCitiesList)).getCurrentTextColor());
        // The reset menu item is checked through the stored values only, here the defaults white
        // and #DDDDDD.
        shadowOf(prefs).clickMenuItem(R.id.reset);
        colors = Util.getColorsFromPreferences(app);
        assertEquals("#FFFFFF", colors.get("textColor"));
        assertEquals("#DDDDDD", colors.get("secondTextColor"));
    }

    // Choosing another temperature unit forces the weather to reload.
    @Test
    public void unitChangeForcesRefresh() {
        click("temp_unit");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The index of "F" is looked up in temp_unit_values instead of being fixed, so the click
        // follows the array's order.
        shadowOf(dialog).clickOnItem(Arrays.asList(app.getResources().getStringArray(R.array.temp_unit_values)).indexOf("F"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Util.FORCE_REFRESH_CACHE);
        // 21 °C is 21 × 9 / 5 + 32 = 69.8 °F, which rounds to 70; true asks for the unit suffix.
        assertEquals("70\u00b0F", Util.getTemperatureInPreferredUnit(app, "21", true));
    }

    // About dialog, website, contact mail chooser, rate, other apps, remove ads.
    @Test
    public void links() {
        click("about");
        assertEquals(app.getString(R.string.about_msg),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        // started clicks the row and returns the intent it launched; only the data URI is compared
        // for the website.
        assertEquals(Uri.parse(app.getString(R.string.website_url)), started("website").getData());
        // Contact goes through a chooser wrapping an ACTION_SEND intent whose only recipient is
        // the email string.
        Intent chooser = started("contact");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[] { app.getString(R.string.email) }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("market://details?id=com.app.liveweatherlite", started("rate").getDataString());
        // Only the market search prefix is fixed; the rest of the query is left unchecked.
        assertTrue(started("others").getDataString().startsWith("market://search?"));
        assertEquals("market://details?id=" + app.getString(R.string.app_package_pro), started("remove_ads").getDataString());
    }

    private Intent started(String key) {
        click(key);
        // getNextStartedActivity removes the intent it returns, so each call takes the next
        // launched intent in turn; the key labels a missing one.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(key, intent);
        return intent;
    }
}
