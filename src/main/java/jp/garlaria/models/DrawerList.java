package jp.garlaria.models;

/**
 * One drawer entry: its title and the url or action it opens.
 */
public class DrawerList {
    private String title;
    private String url;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
