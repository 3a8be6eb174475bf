package jp.garlaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import jp.garlaria.activityes.MainActivity;
import jp.garlaria.fragments.BaseWebViewFragment;

import org.junit.Test;

public class AppBootTest extends AppTestBase {

    @Test
    public void firstBootDownloadsContentsAndShowsTheirTopPage() {
        MainActivity activity = launchMain().get();
        waitFor(() -> visibleFragment(activity) instanceof BaseWebViewFragment
                && shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl() != null);
        String url = shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file://") && url.endsWith("/20241201_01/index.html"));
    }
}
