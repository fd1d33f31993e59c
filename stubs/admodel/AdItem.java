// Stand-in for the cross-promotion ad list's entry (see adloader.AdLoader).
package admodel;

public class AdItem {
    private final String title;
    private final String iconUrl;
    private final String link;

    public AdItem(String title, String iconUrl, String link) {
        this.title = title;
        this.iconUrl = iconUrl;
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getLink() {
        return link;
    }
}
