/*
 * Holds one favourite-product record as plain fields with getters and setters, and builds such a
 * record from a catalogue Product by copying its id, symbol, name and group and taking the picture
 * filename and colour id of the product's default colour.
 */
package pl.com.ralnonix.android.configapp.productconfig.model;

import pl.com.ralnonix.android.configapp.productconfig.dao.AbstractDAOEntity;

public class FavouriteProduct implements AbstractDAOEntity {

    /**
     * Stays null for a record made by createFromProduct until an id is assigned through setId.
     */
    private Integer id;
    private Integer productId;
    private String symbol;
    private String name;
    private String pictureFilename;
    private Integer colorId;
    private Integer groupId;

    // konstruktor
    public FavouriteProduct(Integer id, Integer productId, String symbol, String name, String pictureFilename, Integer colorId, Integer groupId) {
        this.id = id;
        this.productId = productId;
        this.symbol = symbol;
        this.name = name;
        this.pictureFilename = pictureFilename;
        this.colorId = colorId;
        this.groupId = groupId;
    }


    // tworzy ulubiony produkt na podstawie produktu, w domyślnym kolorze
    public static FavouriteProduct createFromProduct(Product aProd) {
        // The id is left null, and productId takes the Product's id. This needs the product to
        // have at least one colour that appears in ProductColors.COLORS_SEQUENCE, since
        // getDefaultColor reads the first entry of getColorList. The same default colour id is
        // passed to getPictureFilenameForColor, which therefore takes its hasColor branch.
        FavouriteProduct result = new FavouriteProduct(
                null,   // id
                aProd.getId(),
                aProd.getSymbol(),
                aProd.getName(),
                aProd.getPictureFilenameForColor(aProd.getDefaultColor().getId()),
                aProd.getDefaultColor().getId(),
                aProd.getGroupId()
        );

        return result;
    }


    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getProductId() {
        return productId;
    }

    public void setProductId(Integer productId) {
        this.productId = productId;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPictureFilename() {
        return pictureFilename;
    }

    public void setPictureFilename(String pictureFilename) {
        this.pictureFilename = pictureFilename;
    }

    public Integer getColorId() {
        return colorId;
    }

    public void setColorId(Integer colorId) {
        this.colorId = colorId;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer grpId) {
        this.groupId = grpId;
    }
}
