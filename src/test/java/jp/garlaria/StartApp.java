/*
 * Drives the app under Robolectric from its manifest launcher into MainActivity and reports what
 * ends up on screen. The splash is given two seconds of main-looper time to hand over. The started
 * intent then opens MainActivity, and the code waits until its WebView has loaded a URL. Only
 * after that are the tabs, the shown texts and the page read, and the decor view is rendered to a
 * PNG. The steps depend on this order, since each reads what the one before it produced.
 */
package jp.garlaria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import jp.garlaria.activityes.MainActivity;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the app as a user does, from the manifest's launcher,
 * against the stand-in server, then prints what the screen shows and writes target/screen.png.
 * It is not a test; surefire runs it only when asked with -Dtest=StartApp.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher is looked up from the launch intent rather than named, so it follows the
        // manifest. getLaunchIntentForPackage gives null when no launcher is declared, and this
        // line then throws. asSubclass throws ClassCastException for a class that is not an
        // Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Launcher: " + launcher.getSimpleName());

        // Advances fake time so the splash's delayed start can run; SplashActivityTest sees that
        // start happen between 1900 and 2100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = launchMain(next).get();
        // The WebView's shadow records the last URL it was asked to load. The extra second that
        // follows lets main-thread work queued after the load run before anything is read.
        waitFor(() -> shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        TabLayout tabs = main.findViewById(R.id.tabs);
        System.out.println("Selected tab: " + tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The separator goes before every tab but the first, so three tabs A, B and C print as
            // "A | B | C".
            texts.append(i == 0 ? "" : " | ").append(tabs.getTabAt(i).getText());
        }
        System.out.println("Tabs: " + texts);
        System.out.println("Visible texts:");
        printTexts(main.getWindow().getDecorView());

        String url = shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl();
        System.out.println("Web page: " + url);
        if (url.startsWith("file://")) {
            System.out.println("  " + Jsoup.parse(new File(url.substring("file://".length())), "UTF-8").body().text());
        }

        View root = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and createBitmap throws if either side
        // is zero. NATIVE graphics mode makes the draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // the target directory does not exist.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    /**
     * Prints depth first, in child order, the text of each shown TextView whose text is not empty.
     * isShown also checks ancestors, so a hidden view cuts off its whole subtree.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // TabLayout children are not walked, so the tab labels already printed on the Tabs line do
        // not appear again.
        if (view instanceof ViewGroup && !(view instanceof TabLayout)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
