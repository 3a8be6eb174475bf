package jp.garlaria.consts;

import org.apache.commons.lang3.StringUtils;

/**
 * Tabs, pages and drawer entries. Tab ids are the tab positions in MainActivity, and every id is
 * distinct. The name is both the scheme page name ("page" of a movepage link) and the analytics
 * screen name. A url that takes the app ID or app version ends where that value belongs.
 */
public enum PageType {
    TOP(0, "top", "index.html", true, false),
    COUPON(1, "coupon", WebUrlConst.SERVER_URL + "coupon.php?app_id=", true, false),
    SHOP(2, "shop", "", true, false),
    CARD(3, "card", WebUrlConst.SERVER_URL + "card.php?app_id=", true, false),
    MEMO(4, "memo", "", true, false),
    SHOP_VACANT(5, "shop_vacant", "", true, false),
    CAMPAIGN(6, "campaign", WebUrlConst.SERVER_URL + "campaign.html", false, false),
    GAME(7, "game", WebUrlConst.SERVER_URL + "game.php?app_id=", false, false),
    FOOD(8, "food", WebUrlConst.SERVER_URL + "food_order/index.php?app_id=", false, false),
    FOOD_TUTORIAL(9, "food_tutorial", "", false, false),
    POINT(10, "point", WebUrlConst.SERVER_URL + "point.php?app_id=", false, false),
    DARTS(11, "darts", WebUrlConst.SERVER_URL + "darts.php?app_id=", false, false),
    FAVORITE(12, "favorite", "", false, false),
    COLABO(13, "colabo", WebUrlConst.SERVER_URL + "colabo.php?app_id=", false, false),
    QR_CAMERA(14, "qr_camera", "", false, false),
    LOGIN_ERROR(15, "login_error", WebUrlConst.SERVER_URL + "login_error.html", false, false),
    HOETO(16, "howto", WebUrlConst.SERVER_URL + "howto.php?app_version=", false, true),
    FAQ(17, "faq", WebUrlConst.SERVER_URL + "faq.html", false, true),
    TERMS(18, "terms", WebUrlConst.SERVER_URL + "terms.html", false, true),
    PRIVACY(19, "privacy", WebUrlConst.SERVER_URL + "privacy.html", false, true),
    CONTACT(20, "contact", WebUrlConst.SERVER_URL + "contact.html", false, true),
    MAIL_CHANGE(21, "mail_change", WebUrlConst.SERVER_URL + "mail_change.php?app_id=", false, true),
    PASSWORD_CHANGE(22, "password_change", WebUrlConst.SERVER_URL + "password_change.php?app_id=", false, true),
    LOGOUT(23, "logout", "", false, true),
    FACILITY(24, "facility", WebUrlConst.SERVER_URL + "facility.html", false, true),
    AMUSEMENT(25, "amusement", WebUrlConst.SERVER_URL + "amusement.html", false, true),
    COMICS(26, "comics", WebUrlConst.SERVER_URL + "comics.html", false, true),
    NONE(-1, "", "", false, false);

    private final int id;
    private final String name;
    private final String url;
    private final boolean tab;
    private final boolean slideMenu;

    PageType(int id, String name, String url, boolean tab, boolean slideMenu) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.tab = tab;
        this.slideMenu = slideMenu;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public boolean isTab() {
        return tab;
    }

    public boolean isSlideMenu() {
        return slideMenu;
    }

    public static PageType getPageType(int id) {
        for (PageType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return NONE;
    }

    public static PageType getPageType(String name) {
        for (PageType type : values()) {
            if (type != NONE && type.name.equals(name)) {
                return type;
            }
        }
        return NONE;
    }

    /**
     * The given url may carry the app ID or app version after the type's own url, so the type whose
     * url it starts with is returned.
     */
    public static PageType getPageTypeUrl(String url) {
        for (PageType type : values()) {
            if (StringUtils.isNotEmpty(type.url) && url != null && url.startsWith(type.url)) {
                return type;
            }
        }
        return NONE;
    }
}
