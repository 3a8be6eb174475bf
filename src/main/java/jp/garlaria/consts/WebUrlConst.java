package jp.garlaria.consts;

/**
 * Every server address of the app. All of them point at the stand-in server on this machine
 * (stubs/server), which serves both back ends and the web pages.
 */
public class WebUrlConst {
    public static final String SERVER_URL = "http://localhost:8765/";

    public static final String API_BASE_URL = SERVER_URL + "api/";
    public static final String ONLINE_JIQOO_BASE_URL = SERVER_URL;

    public static final String MODAL_POPUP_DETAIL_PAGE_URL = SERVER_URL + "popup.php?popup_schedule_id=";
    /**
     * The shop id is appended directly.
     */
    public static final String SHOP_DETAIL_PAGE_URL = SERVER_URL + "shop_detail.php?shop_id=";
    public static final String FOOD_HISTORY_URL = SERVER_URL + "food_order/cart_history.php";
}
