/*
 * Holds one product chosen for a room as a persistable entity, with id filling the
 * AbstractDAOEntity contract and every other field reached through plain getters and setters. New
 * selections come from createSingleProduct, which starts from the no-arg constructor and stamps
 * the creation time. The full constructor instead takes every stored value as given, id and
 * dateCreated included. clone also goes through createSingleProduct, so a copy starts with no id
 * and a fresh timestamp.
 */
package pl.com.ralnonix.android.configapp.productconfig.model;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

import pl.com.ralnonix.android.configapp.productconfig.dao.AbstractDAOEntity;

public class SelectedProduct implements AbstractDAOEntity, Serializable {

    /**
     * Fixed so the serialized form of this class keeps the same version identifier.
     */
    private static final long serialVersionUID = 6794238654327131418L;
    /**
     * Stays null from the no-arg constructor, and so from createSingleProduct and clone, until
     * setId or the full constructor supplies a value.
     */
    private Integer id;
    private Integer productId;
    private Integer roomId;

    private String symbol;
    private String name;
    private String pictureFilename;
    private Integer colorId;
    private Integer count;
    /**
     * Kept as already formatted text, produced by the default-locale date-time format in
     * createSingleProduct; nothing here parses it back into a Date.
     */
    private String dateCreated;
    private Float price;
    private Integer groupId;
    private Integer productType;
    private Integer slotCount;

    /**
     * No constructor parameter or factory argument covers this field: it is "" after the no-arg
     * constructor, null after the full constructor, and otherwise only changed through
     * setEanNumber.
     */
    private String eanNumber;

    public SelectedProduct() {
        this.id = null;
        this.eanNumber = "";
    }

    /**
     * Assigns every field except eanNumber, which therefore stays null on objects built this way.
     */
    public SelectedProduct(Integer id, Integer productId, Integer roomId,
                           String symbol, String name,
                           String pictureFilename, Integer colorId, Integer count,
                           String dateCreated, Float price, Integer groupId, Integer productType, Integer slotCount) {
        this.id = id;
        this.productId = productId;
        this.roomId = roomId;
        this.symbol = symbol;
        this.name = name;
        this.pictureFilename = pictureFilename;
        this.colorId = colorId;
        this.count = count;
        this.dateCreated = dateCreated;
        this.price = price;
        this.groupId = groupId;
        this.productType = productType;
        this.slotCount = slotCount;
    }
    /**
     * colorId, count and price are primitives here, so callers passing Integer or Float values
     * have them unboxed, and a null one throws NullPointerException before any field is set.
     */
    public static SelectedProduct createSingleProduct(
            Integer productId, Integer roomId,

            String symbol, String name,
            String pictureFilename, int colorId, int count,
            float price,  Integer groupId, Integer productType, Integer slotCount) {
        SelectedProduct selectedProduct = new SelectedProduct();
        selectedProduct.setProductId(productId);
        selectedProduct.setRoomId(roomId);
        selectedProduct.setSymbol(symbol);
        selectedProduct.setName(name);
        selectedProduct.setPictureFilename(pictureFilename);
        selectedProduct.setColorId(colorId);
        selectedProduct.setCount(count);
        // The stored text follows the device's default locale and time zone, so the same instant
        // can produce different strings on differently configured devices.
        selectedProduct.setDateCreated(DateFormat.getDateTimeInstance().format(new Date()));
        selectedProduct.setPrice(price);
        selectedProduct.setGroupId(groupId);
        selectedProduct.setProductType(productType);
        selectedProduct.setSlotCount(slotCount);

        return selectedProduct;
    }

    @Override
    public Integer getId() {
        return this.id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getProductId() {
        return this.productId;
    }

    public void setEanNumber(String eanNumber) { this.eanNumber = eanNumber; }

    public String getEanNumber() {
        return this.eanNumber;
    }

    public void setProductId(Integer productId) {
        this.productId = productId;
    }

    public Integer getRoomId() {
        return this.roomId;
    }

    public void setRoomId(Integer roomId) {
        this.roomId = roomId;
    }

    public String getSymbol() {
        return this.symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPictureFilename() {
        return this.pictureFilename;
    }

    public void setPictureFilename(String pictureFilename) {
        this.pictureFilename = pictureFilename;
    }

    public Integer getCount() {
        return this.count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Integer getColorId() {
        return this.colorId;
    }

    public void setColorId(Integer colorId) {
        this.colorId = colorId;
    }

    public String getDateCreated() {
        return this.dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Float getPrice() {
        return this.price;
    }

    public void setPrice(Float price) {
        this.price = price;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public Integer getProductType() {
        return this.productType;
    }

    public void setProductType(Integer productType) { this.productType = productType; }

    public Integer getSlotCount() { return this.slotCount; }

    public void setSlotCount(Integer slotCount) { this.slotCount = slotCount; }

    /**
     * Copies eleven values through createSingleProduct, so the copy has a null id, eanNumber ""
     * and a new dateCreated rather than the source's; a null colorId, count or price in the source
     * throws NullPointerException on unboxing.
     */
    public static SelectedProduct clone(SelectedProduct other) {
        SelectedProduct clone = createSingleProduct(
                other.getProductId(), other.getRoomId(), other.getSymbol(), other.getName(),
                other.getPictureFilename(), other.getColorId(), other.getCount(), other.getPrice(),
                other.getGroupId(), other.getProductType(), other.getSlotCount()
        );
        return clone;
    }
}
