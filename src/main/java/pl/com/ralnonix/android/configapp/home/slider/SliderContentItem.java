package pl.com.ralnonix.android.configapp.home.slider;

/**
 * One slide of the slider JSON (Gson model): its title, its image (relative to the slider address)
 * and the address it opens, if any.
 */
public class SliderContentItem {
    private String title;
    private String image;
    private String url;


    public String getTitle() {
        return title;
    }


    public String getImage() {
        return image;
    }


    public String getUrl() {
        return url;
    }
}
