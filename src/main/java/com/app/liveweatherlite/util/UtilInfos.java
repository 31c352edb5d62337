/*
 * Opens store pages, web pages and an email chooser from any Context. Most launchers follow one
 * pattern. They null-check their arguments, build an ACTION_VIEW intent for a store app's own URI
 * scheme, and, if startActivity throws because nothing handles it, build a second intent for the
 * matching web page. Each started intent carries FLAG_ACTIVITY_NEW_TASK, so a non-Activity Context
 * can start it.
 */
package com.app.liveweatherlite.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.app.liveweatherlite.R;

public class UtilInfos {

    /**
     * Title shown on the chooser that contact opens.
     */
    public static final String INTENT_SHARE = "Share";

    /**
     * Plain identifiers for callers to compare by value. Nothing in this class reads them.
     */
    public static final String RATE_KEY = "rate";
    public static final String OTHERS_KEY = "others";
    public static final String WEBSITE_KEY = "website";
    public static final String ABOUT_KEY = "about";
    public static final String CONTACT_KEY = "contact";

    public static final String DONATE_KEY = "donate";
    public static final String REMOVE_ADS = "remove_ads";

    /**
     * Launch market link
     *
     * @param context
     * @param packId
     */
    public static void launchMarketLink(Context context, String packId) {
        // A null context or package id makes the call a silent no-op. The package id is appended
        // as is after id= in both URIs.
        if (context != null && packId != null) {
            try {
                Intent toMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packId));
                toMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(toMarket);
            } catch (Exception ex1) {
                Intent toMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packId));
                toMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(toMarket);
            }
        }
    }

    /**
     * Launch samsung apps
     *
     * @param context
     * @param productId
     */
    @SuppressLint("InlinedApi")
    public static void launchSamsungLink(Context context, String productId) {
        if (context != null && productId != null) {
            try {
                Intent intent = new Intent();
                intent.setData(Uri.parse("samsungapps://ProductDetail/" + productId));
                // NEW_TASK with CLEAR_TOP finishes any activities above an existing instance of
                // the target in its task before the intent is delivered.
                int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
                // The stopped-packages flag is added only on API 12 and above. The InlinedApi
                // suppression covers compiling the constant in for older targets.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    flags |= Intent.FLAG_INCLUDE_STOPPED_PACKAGES;
                }
                intent.addFlags(flags);
                context.startActivity(intent);
            } catch (Exception e) {
                Intent toMarket = new Intent();
                toMarket.setData(Uri.parse("http://www.samsungapps.com/appquery/appDetail.as?appId=" + productId));
                int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    flags |= Intent.FLAG_INCLUDE_STOPPED_PACKAGES;
                }
                toMarket.addFlags(flags);
                context.startActivity(toMarket);
            }
        }
    }

    /**
     * Same null-check, app-scheme, then web-page fallback order as launchMarketLink.
     */
    public static void launchSlideme(Context context, String productId) {
        if (context != null && productId != null) {

            try {
                Intent toMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("sam://details?bundleId=" + "YOUR_SLIDEME_BUNDLE_ID"));
                toMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(toMarket);
            } catch (Exception ex1) {
                Intent toMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("http://slideme.org/application/" + "live-weather"));
                toMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(toMarket);
            }

        }
    }

    /**
     * Launch amazon
     *
     * @param context
     * @param packId
     */
    public static void launchAmazon(Context context, String packId) {
        if (context != null && packId != null) {
            try {
                // The package id goes after p= in both the app scheme and the web fallback.
                Intent toMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + packId));
                toMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(toMarket);
            } catch (Exception ex1) {
                Intent toMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + packId));
                toMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(toMarket);
            }
        }
    }

    /**
     * Search market link
     *
     * @param context
     */
    public static void searchMarketLink(Context context) {
        // Only the context is checked, because the search query is fixed text in both URIs.
        if (context != null) {
            try {
                Intent toMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=Alex+Martin&c=apps"));
                toMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(toMarket);
            } catch (Exception ex1) {
                Intent toMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=Alex+Martin&c=apps"));
                toMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(toMarket);
            }
        }
    }

    /**
     * Search samsung link
     *
     * @param context
     */
    @SuppressLint("InlinedApi")
    public static void searchSamsungLink(Context context) {
        if (context != null) {
            try {
                Intent intent = new Intent();
                intent.setData(Uri.parse("samsungapps://SellerDetail/YOUR_SAMSUNG_SELLER_ID"));
                int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    flags |= Intent.FLAG_INCLUDE_STOPPED_PACKAGES;
                }
                intent.addFlags(flags);
                context.startActivity(intent);
            } catch (Exception e) {
                Intent toMarket = new Intent();
                toMarket.setData(Uri.parse("http://www.samsungapps.com/appquery/sellerProductList.as?SellerID=YOUR_SAMSUNG_SELLER_ID"));
                int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    flags |= Intent.FLAG_INCLUDE_STOPPED_PACKAGES;
                }
                toMarket.addFlags(flags);
                context.startActivity(toMarket);
            }
        }
    }

    /**
     * Same fallback order as searchMarketLink, using a different scheme and web page.
     */
    public static void searchSlideme(Context context) {
        if (context != null) {
            try {
                Intent toMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("sam://search?q=pub:amartin"));
                toMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(toMarket);
            } catch (Exception ex1) {
                Intent toMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("http://slideme.org/user/amartin"));
                toMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(toMarket);
            }
        }
    }

    /**
     * Search amazon
     *
     * @param context
     */
    public static void searchAmazon(Context context) {
        if (context != null) {
            try {
                Intent toMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?s=" + "Alex Martin"));
                toMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(toMarket);
            } catch (Exception ex1) {
                Intent toMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?s=" + "Alex Martin"));
                toMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(toMarket);
            }
        }
    }

    /**
     * Launch the link
     *
     * @param context
     * @param url
     */
    public static void launchUrl(Context context, String url) {
        // Null, empty or whitespace-only URLs do nothing. Any other string goes to Uri.parse as
        // is. Here startActivity is not inside a try, so ActivityNotFoundException reaches the
        // caller when no app can view the URI.
        if (context != null && url != null && !"".equals(url.trim())) {
            Intent toUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            toUrl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(toUrl);
        }
    }

    /**
     * Contact me
     *
     * @param context
     */
    public static void contact(Context context) {
        // context must be non-null here, unlike in the launchers above, since getString and
        // startActivity are called on it directly.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // EXTRA_EMAIL takes a String array of recipients; here it holds one address read from
        // resources, and the subject also comes from resources.
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.email_subject));

        // The chooser lets the user pick the sending app each time. NEW_TASK goes on the chooser
        // because that is the intent actually started.
        Intent chooserIntent = Intent.createChooser(intent, INTENT_SHARE);
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooserIntent);
    }
}
