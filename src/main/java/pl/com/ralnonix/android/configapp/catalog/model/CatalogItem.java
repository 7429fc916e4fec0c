/*
 * Holds one catalog entry. The constructor sets every field once and only getters follow, so an
 * item never changes through its own methods. Because the class is Serializable, an item can be
 * written and read back with Java serialization.
 */
package pl.com.ralnonix.android.configapp.catalog.model;

import java.io.Serializable;

public class CatalogItem implements Serializable {
    /**
     * A fixed serialVersionUID keeps streams written earlier readable while the fields stay
     * compatible. Changing it makes those older streams fail to deserialize.
     */
    private static final long serialVersionUID = 6794216347027131418L;

    private int id;
    private boolean newProductRange = false;
    private String name;
    private String shortDescription;
    private String longDescription;
    private String listImage;
    private String pageImage;
    private String url;

    public CatalogItem(int id, boolean newProductRange, String name, String shortDescription, String longDescription,
                       String listImage, String pageImage, String url) {
        this.id = id;
        this.newProductRange = newProductRange;
        this.name = name;
        this.shortDescription = shortDescription;
        this.longDescription = longDescription;
        this.listImage = listImage;
        this.pageImage = pageImage;
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public boolean isNewProductRange() {
        return newProductRange;
    }

    public String getName() {
        return name;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public String getListImage() {
        return listImage;
    }

    public String getPageImage() {
        return pageImage;
    }

    public String getUrl() {
        return url;
    }
}
