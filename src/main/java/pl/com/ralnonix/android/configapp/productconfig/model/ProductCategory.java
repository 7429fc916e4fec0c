/*
 * Holds one category's id, name and group number, plus a Bundle of extra properties. The id can be
 * read and replaced through the DAO entity methods, and the extras answer whether the category has
 * antibacterial products.
 */
package pl.com.ralnonix.android.configapp.productconfig.model;

import android.os.Bundle;

import pl.com.ralnonix.android.configapp.productconfig.dao.AbstractDAOEntity;

/**
 * A product category of one product group (series); extras hold the category's properties.
 */
public class ProductCategory implements AbstractDAOEntity {

    private Integer id;
    private String name;
    private Integer group;
    private Bundle extras;

    public ProductCategory(Integer id, String name, Integer group) {
        // Starts from an empty Bundle, so categories built without extras read as not
        // antibacterial.
        this(id, name, group, new Bundle());
    }

    public ProductCategory(Integer id, String name, Integer group, Bundle extras) {
        this.id = id;
        this.name = name;
        this.group = group;
        this.extras = extras;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns true only when extras exist and store the boolean true under "antibacterial". A null
     * Bundle, passed through the four-argument constructor, or a missing key gives false.
     */
    public boolean hasAntibacterialProducts() {
        return extras != null && extras.getBoolean("antibacterial", false);
    }
}
