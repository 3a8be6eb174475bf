/*
 * Bridges a WebView page's JavaScript to the app: HTML passed to viewSource is parsed with Jsoup,
 * and a cache marker switches the host activity's fragment.
 */
package jp.garlaria.fragments;

import android.content.Context;
import android.webkit.JavascriptInterface;

import jp.garlaria.activityes.MainActivity;
import jp.garlaria.utils.SharedPreferencesUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

class MyJavascriptInterface {
    /**
     * Must be a MainActivity, because createCacheCard casts it to swap fragments.
     */
    private Context mContext;

    public MyJavascriptInterface(Context context) {
        mContext = context;
    }

    // Receives page HTML; when it marks a cached card, stores the Jiqoo ID and shows the cached card.
    @JavascriptInterface
    public void viewSource(String htmlString) {
        Document htmlDoc = Jsoup.parse(htmlString);
        Elements jiqoo = htmlDoc.select("p.mmc_cache");
        if (jiqoo.size()>0){
            // Expects a p.jiqoo element whenever p.mmc_cache exists; only the first one's text is
            // kept.
            String jiqooId = htmlDoc.select("p.jiqoo").first().text();
            SharedPreferencesUtils.saveJiqooID(mContext, jiqooId);
            createCacheCard();
        }
    }

    private void createCacheCard(){
        CacheMembersCardFragment fragment = new CacheMembersCardFragment();
        ((MainActivity) mContext).replaceFragment(fragment);
    }
}
