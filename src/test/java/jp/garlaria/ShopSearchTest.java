/*
 * Runs the shop search screen end to end under Robolectric, on a screen tall enough that the map,
 * the result list and the whole form are laid out together. boot() sets location permissions and
 * an optional last-known fix, then launches MainActivity and stores the controller and activity
 * that every later helper reads. Tests then open the SHOP tab and check the result list, map
 * markers and camera, and the URL the detail web view loads. Each search goes to the stub server's
 * get_shop.php, and its recorded requests show the parameters and count of searches. Helpers wait
 * on the visible fragment and its adapter, because these appear asynchronously.
 */
package jp.garlaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.Map;

import jp.garlaria.activityes.MainActivity;
import jp.garlaria.consts.WebUrlConst;
import jp.garlaria.fragments.BaseWebViewFragment;
import jp.garlaria.fragments.StoreSearchFragment;
import jp.garlaria.fragments.StoreSearchInputFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** A tall screen, so the map, the result list and the whole search form are laid out at once. */
@Config(qualifiers = "w360dp-h1600dp")
public class ShopSearchTest extends AppTestBase {

    /**
     * The stub server records each shop search under this path; the search made on opening the tab
     * is request 0, so a search from the form is request 1.
     */
    private static final String GET_SHOP = "/apps/shop/get_shop.php";
    /**
     * Set by boot(), so every test must call boot() before using any helper that touches the
     * activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Test
    public void nearbySearchListsShopsByDistanceAndTheInfoWindowOpensTheNearest() {
        boot(true, 34.7000, 135.4959); // 280 m south of the Umeda shop
        openShopTab();
        ListView list = resultList();

        assertEquals("梅田店 横浜駅前店 新宿西口店 池袋東口店 博多駅前店 札幌すすきの店", names(list));
        // A shop 280 m away shows as 0.3, which is kilometres to one decimal place.
        assertEquals("0.3", row(list, 0, R.id.distance_text_view));
        // Only the result markers stay, the camera is on the user, the nearest shop's window is open.
        assertEquals(6, map().getMarkers().size());
        assertCamera(34.7000, 135.4959);
        assertEquals("ガルラリア 梅田店", shownMarker().getTitle());

        ((MapView) activity.findViewById(R.id.map)).getChildAt(0).performClick();
        assertEquals(WebUrlConst.SHOP_DETAIL_PAGE_URL + "9931236", detailUrl());
    }

    @Test
    public void withoutPermissionTheDefaultShopStaysItsWindowClosesAndARowOpensItsShop() {
        // With no permission and no fix, the app asks for location; after a refusal the list comes
        // in a fixed order with blank distances.
        boot(false, 0, 0);
        openShopTab();
        answerLocationRequest(PackageManager.PERMISSION_DENIED);
        ListView list = resultList();
        assertEquals("池袋東口店 新宿西口店 横浜駅前店 梅田店 札幌すすきの店 博多駅前店", names(list));
        assertEquals("", row(list, 0, R.id.distance_text_view));
        // Seven markers against six rows: the extra is the default shop, whose window is open and
        // on which the camera is centred.
        assertEquals(7, map().getMarkers().size());
        assertEquals("サンプル店", shownMarker().getTitle());
        assertCamera(35.7325279, 139.7087735);

        // The close button, touched through the map wrapper, hides the window.
        layout();
        View wrapper = activity.findViewById(R.id.map_relative_layout);
        View close = activity.findViewById(R.id.close_button);
        int[] origin = new int[2], button = new int[2];
        wrapper.getLocationOnScreen(origin);
        close.getLocationOnScreen(button);
        // dispatchTouchEvent takes coordinates relative to the receiving view, so the button's
        // screen position is shifted by the wrapper's origin and aimed at its centre.
        float x = button[0] - origin[0] + close.getWidth() / 2f;
        float y = button[1] - origin[1] + close.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A DOWN followed 50 ms later by an UP at the same point forms a tap, which has to pass
        // through the wrapper to reach the close button.
        wrapper.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        wrapper.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(null, shownMarker());
        // Once the window is closed, the MapView holds no child views.
        assertEquals(0, ((MapView) activity.findViewById(R.id.map)).getChildCount());

        // Clicking row 1, the second shop listed (新宿西口店), opens that shop's detail page.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(WebUrlConst.SHOP_DETAIL_PAGE_URL + "9931234", detailUrl());
    }

    @Test
    public void noMatchingShopShowsTheMessageViewAndOfflineShowsTheNetworkAlert() {
        // A latitude of 0 makes boot skip the fix, so location is only permitted and never
        // reported.
        boot(true, 0, 0);
        openShopTab();
        resultList();
        openSearchForm();
        ((EditText) child(2, 2).findViewById(R.id.free_word_edit_text)).setText("該当しない店");
        // The free-word search returns to the result fragment; waiting for a second get_shop
        // request ensures this search's reply is the one being checked.
        child(2, 2).findViewById(R.id.rl_freeword_search_button).performClick();
        waitFor(() -> visibleFragment(activity) instanceof StoreSearchFragment && StubServer.requests(GET_SHOP).size() == 2);
        // A search with no match shows the error message view in place of results.
        waitFor(() -> activity.findViewById(R.id.rl_error_message_view).getVisibility() == View.VISIBLE);

        selectTab(0);
        // With no active network, reopening the tab shows the network-error alert and sends no
        // third request, while the error view stays visible.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openShopTab();
        waitFor(() -> alertShown(activity.getString(R.string.alert_message_network_error)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_error_message_view).getVisibility());
        assertEquals(2, StubServer.requests(GET_SHOP).size());
    }

    @Test
    public void vacancyPageShowsVacancyButtonsThatOpenTheDetailMap() {
        boot(true, 0, 0);
        // The page=shop_vacant extra, delivered to the running activity, opens the shop search in
        // vacancy mode.
        controller.newIntent(new Intent().putExtra("page", "shop_vacant"));
        waitFor(() -> visibleFragment(activity) instanceof StoreSearchFragment);
        ListView list = resultList();
        View vacant = list.getAdapter().getView(0, null, list).findViewById(R.id.vacant_btn);
        assertEquals(View.VISIBLE, vacant.getVisibility());
        vacant.performClick();
        // The vacancy button opens the detail page at its #a_map anchor.
        assertEquals(WebUrlConst.SHOP_DETAIL_PAGE_URL + "9931233#a_map", detailUrl());

        // A later tap on the SHOP tab opens the normal search again.
        selectTab(0);
        openShopTab();
        list = resultList();
        // In the normal search the vacancy button of row 0 is GONE.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.vacant_btn).getVisibility());
    }

    @Test
    public void chosenConditionsAreSentByTheNextSearchAndOnlyMatchingShopsShow() {
        // Spinners then report a choice on layout with the chosen row, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        boot(true, 0, 0);
        openShopTab();
        resultList();
        openSearchForm();
        ExpandableListView form = activity.findViewById(R.id.expandable_list_view);
        // Clicking group 1's header expands it so its children get views; getFlatListPosition
        // turns the packed group position into the list index that performItemClick needs.
        form.performItemClick(null, form.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), 1);
        layout();
        assertEquals("漫画", text(child(1, 0), R.id.title_text_view));
        assertEquals("駐車場", text(child(1, 4), R.id.title_text_view));

        // Tapping a row's background ticks that item's checkbox.
        child(0, 0).findViewById(R.id.check_box_background).performClick(); // カラオケ
        child(1, 0).findViewById(R.id.check_box_background).performClick(); // 漫画
        ((Spinner) child(2, 0).findViewById(R.id.pref_spinner)).setSelection(15); // 東京都
        // Each spinner change is followed by layout(), so the spinner can report its selection
        // before the next step.
        layout();
        ((Spinner) child(2, 1).findViewById(R.id.online_game_spinner)).setSelection(1); // 麻雀
        layout();
        ((EditText) child(2, 2).findViewById(R.id.free_word_edit_text)).setText("新宿");
        child(2, 0).findViewById(R.id.rl_pref_search_button).performClick();

        waitFor(() -> visibleFragment(activity) instanceof StoreSearchFragment && StubServer.requests(GET_SHOP).size() == 2);
        ListView list = resultList();
        // Request 1 is the form's search; multi-choice facilities are sent in brackets, as in
        // [漫画], while the single choices are sent as plain text.
        Map<String, String> sent = StubServer.requests(GET_SHOP).get(1);
        assertEquals("1", sent.get("karaoke"));
        assertEquals("[漫画]", sent.get("other_facility"));
        assertEquals("東京都", sent.get("address"));
        assertEquals("麻雀", sent.get("game"));
        assertEquals("新宿", sent.get("free_word"));
        assertEquals("新宿西口店", names(list));
        // With one match left, the camera is checked at the coordinates expected for that shop.
        assertCamera(35.6905, 139.6995);
    }

    @Test
    public void searchFormFallsBackToFixedItemsWithTheTimeoutAlertWhenTheServerIsDown() {
        boot(true, 0, 0);
        openShopTab();
        resultList();
        // With the stub server stopped, the options request fails, so the form falls back to
        // built-in items: 9 in group 0 and 1 in group 1, plus a timeout alert.
        StubServer.stop();
        openSearchForm();
        ExpandableListView form = activity.findViewById(R.id.expandable_list_view);
        assertTrue(alertShown(activity.getString(R.string.alert_message_timeout_error)));
        assertEquals(9, form.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(1, form.getExpandableListAdapter().getChildrenCount(1));

        // An error status, which has no body, falls back the same way.
        ShadowDialog.getLatestDialog().dismiss();
        StubServer.start();
        // get_opt_data.php now answers with an error status; the back button returns to the
        // results so the form can be reopened and fetch its options again.
        StubServer.fail("/apps/shop/get_opt_data.php");
        activity.findViewById(R.id.drawer_back_button).performClick();
        resultList();
        openSearchForm();
        form = activity.findViewById(R.id.expandable_list_view);
        assertTrue(alertShown(activity.getString(R.string.alert_message_timeout_error)));
        assertEquals(1, form.getExpandableListAdapter().getChildrenCount(1));
    }

    @Test
    public void conditionsChosenBeforeLocationIsAllowedAreSentByTheSearchThatFollows() {
        boot(false, 0, 0);
        openShopTab();
        // The refusal makes the first search run without location, so the grant below is the only
        // thing that sends a new search.
        answerLocationRequest(PackageManager.PERMISSION_DENIED);
        resultList();
        openSearchForm();
        ((EditText) child(2, 2).findViewById(R.id.free_word_edit_text)).setText("新宿");
        child(2, 2).findViewById(R.id.rl_freeword_search_button).performClick();
        // Back on the map the app asks again, and this time the user allows location.
        answerLocationRequest(PackageManager.PERMISSION_GRANTED);
        // Request 1 follows the grant and still carries the free word typed before it, so the
        // conditions survive the permission answer.
        waitFor(() -> StubServer.requests(GET_SHOP).size() == 2);
        assertEquals("新宿", StubServer.requests(GET_SHOP).get(1).get("free_word"));
    }

    @Test
    public void approximateLocationUpdatesStopWhenTheScreenStops() {
        boot(true, 34.7000, 135.4959);
        // With fine location denied, only coarse stays granted, and the app registers a single
        // update listener for approximate location.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openShopTab();
        resultList();
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners().size());
        // Leaving for tab 0 stops the search fragment, which must remove its listener.
        selectTab(0);
        waitFor(() -> !(visibleFragment(activity) instanceof StoreSearchFragment));
        assertEquals(0, shadowOf(manager).getLocationUpdateListeners().size());
    }

    @After
    public void realSpinnerSelectionOff() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private void boot(boolean locationGranted, double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (locationGranted) {
            shadowOf(app).grantPermissions(location);
        } else {
            shadowOf(app).denyPermissions(location);
        }
        // A non-zero latitude enables the network provider and makes the fix its last-known
        // location; 0 leaves location unset.
        if (lat != 0) {
            LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            Location fix = new Location(LocationManager.NETWORK_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(lng);
            shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        }
        controller = launchMain();
        activity = controller.get();
    }

    /** Answers the app's location permission request as a user refusing or allowing both does. */
    private void answerLocationRequest(int answer) {
        // The permission request shows up as an activity started for result; the reply below
        // carries the extras that permission results are read from.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // A grant is also applied to the app, so later permission checks agree with the answer; a
        // refusal leaves the denied permissions as they are.
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        }
        // Both permissions get the same answer, as when a user answers the dialog once for fine
        // and coarse together.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", location)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {answer, answer}));
    }

    private void selectTab(int position) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(position).select();
    }

    /**
     * Tab 2 is the SHOP tab; the wait returns once its fragment is the visible one.
     */
    private void openShopTab() {
        selectTab(2);
        waitFor(() -> visibleFragment(activity) instanceof StoreSearchFragment);
    }

    /**
     * Waits for the adapter as well as the fragment, because the list is only filled once the
     * search reply arrives.
     */
    private ListView resultList() {
        waitFor(() -> visibleFragment(activity) instanceof StoreSearchFragment
                && ((ListView) activity.findViewById(R.id.list_view)).getAdapter() != null);
        return activity.findViewById(R.id.list_view);
    }

    /**
     * The form's row views exist only after layout, so child() works only after this returns.
     */
    private void openSearchForm() {
        activity.findViewById(R.id.search_detail_button).performClick();
        waitFor(() -> visibleFragment(activity) instanceof StoreSearchInputFragment
                && ((ExpandableListView) activity.findViewById(R.id.expandable_list_view)).getExpandableListAdapter() != null);
        layout();
    }

    private View child(int group, int child) {
        ExpandableListView form = activity.findViewById(R.id.expandable_list_view);
        int flat = form.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // getChildAt counts only rows attached on screen, so the first visible position is
        // subtracted; a row scrolled off screen would give null, which the tall screen avoids.
        return form.getChildAt(flat - form.getFirstVisiblePosition());
    }

    /**
     * True only for a showing dialog whose message view holds exactly this text; dismissed dialogs
     * are skipped.
     */
    private static boolean alertShown(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && text != null && message.equals(text.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    private static String row(ListView list, int position, int id) {
        // Builds a fresh row view for the position instead of reading an attached one, so rows off
        // screen can be read too.
        return text(list.getAdapter().getView(position, null, list), id);
    }

    /** The shop names the list shows, in order, without the common brand. */
    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // For example, rows ガルラリア 梅田店 and ガルラリア 博多駅前店 give "梅田店 博多駅前店".
            names.append(i == 0 ? "" : " ").append(row(list, i, R.id.store_name_text_view).replace("ガルラリア ", ""));
        }
        return names.toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private GoogleMap map() {
        return ((MapView) activity.findViewById(R.id.map)).getMap();
    }

    /**
     * Returns null when no marker has its info window open.
     */
    private Marker shownMarker() {
        for (Marker marker : map().getMarkers()) {
            if (marker.isInfoWindowShown()) {
                return marker;
            }
        }
        return null;
    }

    private void assertCamera(double lat, double lng) {
        LatLng target = map().getCameraPosition().target;
        // A tolerance of 1e-6 degrees, about a tenth of a metre, absorbs floating-point rounding.
        assertEquals(lat, target.latitude, 1e-6);
        assertEquals(lng, target.longitude, 1e-6);
    }

    private String detailUrl() {
        // Waits for a web view fragment to be visible, then returns the last URL its WebView
        // loaded.
        waitFor(() -> visibleFragment(activity) instanceof BaseWebViewFragment);
        return shadowOf((WebView) visibleFragment(activity).getView().findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    private static void layout() {
        // Runs the main-looper tasks due within the next 100 ms, such as layout passes and spinner
        // callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
