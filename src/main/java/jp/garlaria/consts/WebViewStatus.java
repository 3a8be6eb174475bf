package jp.garlaria.consts;

/**
 * Navigation state a web page reports to the toolbar.
 */
public enum WebViewStatus {
    NONE,
    GO_FORWARD,
    GO_BACK,
    GO_BACK_AND_GO_FORWARD,
    GO_FOOD_HISTORY
}
