/*
 * Models a catalogue product: its type, slot count, symbol, picture filename template, per-colour
 * prices and EAN numbers, allowed colour ids and required product ids. Colour-dependent values are
 * looked up by colour id. The colour list is built lazily from ProductColors in that class's fixed
 * sequence, and the first entry of that list is the default colour. Symbols and picture filenames
 * are derived from templates by substituting a colour's stringified id. Java serialization writes
 * the two SparseArray fields by hand in a fixed order, because SparseArray is not Serializable.
 */
package pl.com.ralnonix.android.configapp.productconfig.model;

import android.util.SparseArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import pl.com.ralnonix.android.configapp.productconfig.dao.AbstractDAOEntity;

// model produktu
public class Product implements Serializable, AbstractDAOEntity {
    /**
     * These values are compared with getProductType. The selected-product list fragment uses
     * TYPE_MODULE and TYPE_FRAME to decide whether a deletion lowers the room's module count or
     * its frame count.
     */
    public static final int TYPE_ACCESSORY = 0;
    public static final int TYPE_MODULE = 1;
    public static final int TYPE_FRAME = 2;

    /**
     * Streams written with a different value are rejected on reading, so changing it stops earlier
     * serialized products from loading.
     */
    private static final long serialVersionUID = 6794238677027131418L;



    private Integer id;
    private Integer groupId;
    private Integer categoryId;
    private Integer productType;
    private Integer slotCount;
    private String symbol;
    private String name;
    private String pictureFilenameTemplate;
    private String description;
    // SparseArray is not serializable, so writeObject and readObject carry these two as key and
    // value pairs
    private transient SparseArray<Float> prices;
    private transient SparseArray<String> eanNumbers;
    private ArrayList<Integer> colorIdList; // lista identyfikatorów kolorów produktu
    private transient ArrayList<ProductColors.Color> colorList; // cache, rebuilt by getColorList
    private ArrayList<Integer> requiredProducts; // lista wymaganych produktów

    // konstruktor
    public Product(Integer id, Integer categoryId, String symbol, String name, String pictureFilenameTemplate,
                   String description, ArrayList<Integer> colorIdList,
                   SparseArray<Float> prices,
                   ArrayList<Integer> requiredProducts, Integer groupId, SparseArray<String> eanNumbers, Integer productType, Integer slotCount) {
        this.id = id;
        this.categoryId = categoryId;
        this.symbol = symbol;
        this.name = name;
        this.pictureFilenameTemplate = pictureFilenameTemplate;
        this.description = description;
        this.colorIdList = colorIdList;
        // Cloning means later changes to the caller's array do not reach this product. A null
        // prices or eanNumbers argument throws NullPointerException here.
        this.prices = prices.clone();
        this.requiredProducts = requiredProducts;
        this.groupId = groupId;
        this.colorList = null;
        this.eanNumbers = eanNumbers.clone(); // tutaj tez clone
        this.productType = productType;
        this.slotCount = slotCount;
    }


    @Override
    public Integer getId() {
        return id;
    }
    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getGroupId() {
        return groupId;
    }
    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public Integer getProductType() {
        return productType;
    }

    public void setProductType(Integer productType) {
        this.productType = productType;
    }

    public Integer getSlotCount() {
        return slotCount;
    }

    public void setSlotCount(Integer slotCount) {
        this.slotCount = slotCount;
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

    public String getPictureFilenameTemplate() {
        return pictureFilenameTemplate;
    }

    public void setPictureFilenameTemplate(String pictureFilenameTemplate) {
        this.pictureFilenameTemplate = pictureFilenameTemplate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    public ArrayList<Integer> getColorIdList() {
        return colorIdList;
    }

    public void setColorIdList(ArrayList<Integer> colorIdList) {
        this.colorIdList = colorIdList;
    }

    public ArrayList<Integer> getRequiredProducts() {
        return requiredProducts;
    }

    public void setRequiredProducts(ArrayList<Integer> requiredProducts) {
        this.requiredProducts = requiredProducts;
    }

    /**
     * Returns the stored array itself, so changes made by the caller alter this product's prices.
     */
    public SparseArray<Float> getPrices() {
        return prices; // takie hashMapy
    }

    public void setPrices(SparseArray<Float> prices) {
        this.prices = prices;
    }

    public SparseArray<String> getEanNumbers() {
        return eanNumbers;

    }

    public void setEanNumbers(SparseArray<String> eanNumbers) {
        this.eanNumbers = eanNumbers;
    }

    /**
     * A colour with no entry costs 0.0f. For example, with prices holding only key 3 mapped to
     * 12.5f, colour 3 gives 12.5f and colour 5 gives 0.0f.
     */
    public Float getPriceForColor(Integer colorId) {
        Float price = prices.get(colorId);
        if (price == null) {
            price = 0.0f;
        }
        return price;

    }

    /**
     * A colour with no entry yields an empty string, never null.
     */
    public String getEanForColor(Integer colorId) {
        String ean = eanNumbers.get(colorId);

        if (ean == null) {
            ean = "";
        }

        return ean;
    }

    /**
     * Built on the first call and then reused. Its order follows COLORS_SEQUENCE rather than
     * colorIdList, ids not in the sequence are left out, and a later setColorIdList does not
     * change a list that has already been built.
     */
    public ArrayList<ProductColors.Color> getColorList() {
        if (colorList == null) {   // jesli jeszcze nie utworzona
            colorList = new ArrayList<ProductColors.Color>();
            for (Integer colorId : ProductColors.COLORS_SEQUENCE) { // zbior kolorow w ustalonej kolejnosci
                if ((colorIdList.indexOf(colorId)) != -1) { // czy wewnatrz ColorIdList istnieje colorId from sequence
                    colorList.add(ProductColors.getColor(colorId));
                }
            }
        }
        return colorList;
    }

    /**
     * The int is boxed and compared with equals against the Integer ids.
     */
    public boolean hasColor(int colorId) {
        return colorIdList.contains(colorId);
    }

    /**
     * Every ".." in the symbol is replaced. For example, with a colour whose stringified id is
     * "X", the symbol "AB..C" becomes "ABXC". An unknown colour id returns the symbol unchanged.
     */
    public String getSymbolForColor(Integer colorId) { // w symbolu ".." zastępowane jest identyfikatorem koloru
        ProductColors.Color color = ProductColors.getColor(colorId);
        String symbol = null;

        if (color != null) {
            symbol = getSymbol().replace("..", color.getStringifiedId());
        } else {
            // color not found
            symbol = getSymbol();
        }

        return symbol;
    }

    /**
     * Throws IndexOutOfBoundsException when no colour of this product is in the sequence.
     */
    public ProductColors.Color getDefaultColor() {
        return getColorList().get(0);
    }

    /**
     * Returns null for a colour the product does not have. A template without "@@" is returned as
     * it stands, with no lowercasing. Otherwise the colour id is substituted and the result is
     * lowercased, so "Img_@@.JPG" with id "Ab" gives "img_ab.jpg".
     */
    public String getPictureFilenameForColor(Integer colorId) {
        if (hasColor(colorId)) {
            ProductColors.Color color = ProductColors.getColor(colorId);
            if (!getPictureFilenameTemplate().contains("@@")) {
                // hrn_@@.jpg

                return getPictureFilenameTemplate();
            } else {
                return getPictureFilenameTemplate().replace("@@", color.getStringifiedId()).toLowerCase(Locale.US);
            }

        }
        return null;
    }

    public String getDefaultPictureFilename() {
        String pictureFilename = (!getPictureFilenameTemplate().contains("@@")) ?
                getPictureFilenameTemplate() :
                getPictureFilenameTemplate().replace("@@", getDefaultColor().getStringifiedId());
        // Lowercased in Locale.US like the per-colour variant, whatever the device locale.
        pictureFilename = pictureFilename.toLowerCase(Locale.US);
        return pictureFilename;
    }

    /**
     * The order is default fields, then prices, then eanNumbers, and readObject must read them
     * back in exactly this order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        writeSparseArray(out, prices);
        writeSparseArray(out, eanNumbers);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        prices = readSparseArray(in);
        eanNumbers = readSparseArray(in);
    }

    /**
     * Writes the entry count followed by each key and value pair. An empty array writes only the
     * count 0.
     */
    private static void writeSparseArray(ObjectOutputStream out, SparseArray<?> array) throws IOException {
        out.writeInt(array.size());
        for (int i = 0; i < array.size(); i++) {
            out.writeInt(array.keyAt(i));
            out.writeObject(array.valueAt(i));
        }
    }

    @SuppressWarnings("unchecked")
    private static <E> SparseArray<E> readSparseArray(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int size = in.readInt();
        SparseArray<E> array = new SparseArray<E>(size);
        for (int i = 0; i < size; i++) {
            array.append(in.readInt(), (E) in.readObject());
        }
        return array;
    }



    /**
     * True when colorIdList contains any one of the three antibacterial colour ids.
     */
    public boolean hasAntibacterialVersion() {
        return hasColor(ProductColors.COLOR_BIALY_ANTIBACTERIAL) || hasColor(ProductColors.COLOR_CZERWONY_ANTIBACTERIAL)
                || hasColor(ProductColors.COLOR_ZIELONY_ANTIBACTERIAL);
    }
}
