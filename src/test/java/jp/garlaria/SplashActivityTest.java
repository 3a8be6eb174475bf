package jp.garlaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import jp.garlaria.activityes.MainActivity;
import jp.garlaria.activityes.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SplashActivityTest extends AppTestBase {

    @Test
    public void opensMainAfterTwoSecondsWithThePushPage() {
        Intent push = new Intent().putExtra("url", "garlaria://movepage?page=coupon");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, push).setup();

        // 1900 ms of fake time is still too early, so no activity may have started yet; the next
        // 200 ms (2100 ms in all) must cross the delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(null, shadowOf(splash.get()).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("coupon", next.getStringExtra("page"));
        assertTrue(splash.get().isFinishing());
    }
}
