/*
 * Gathers the products selected in a project's rooms into distinct product-and-colour pairs with
 * summed quantities, and packs them with project and app metadata into a ProjectPayload. build
 * walks the project's rooms from RoomDAO and loads each room's selections from SelectedProductDAO.
 * It resolves each selection against its ProductDAO definition and merges it into groupedProducts,
 * and createJSONContent then turns that map into ProjectItemPayload entries. The map is an
 * instance field that nothing clears, so a second build on the same builder adds its items to the
 * first project's totals.
 */
package pl.com.ralnonix.android.configapp.productconfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pl.com.ralnonix.android.configapp.productconfig.dao.ProductDAO;
import pl.com.ralnonix.android.configapp.productconfig.dao.RoomDAO;
import pl.com.ralnonix.android.configapp.productconfig.dao.SelectedProductDAO;
import pl.com.ralnonix.android.configapp.productconfig.model.Product;
import pl.com.ralnonix.android.configapp.productconfig.model.ProductColors;
import pl.com.ralnonix.android.configapp.productconfig.model.Project;
import pl.com.ralnonix.android.configapp.productconfig.model.Room;
import pl.com.ralnonix.android.configapp.productconfig.model.SelectedProduct;

public class ProjectItemsJsonBuilder {

    public class ProjectPayload{
        ProjectItemPayload[] products;
        Integer id;
        String name;
        Integer productsDbVersion;
        Integer appVersion;
        String deviceUuid;
    }

    public class ProjectItemPayload{
        public Integer id;
        public Integer colorId;
        public Integer quantity;

        public ProjectItemPayload(Integer id, Integer colorId, Integer count){
            this.id = id;
            this.colorId = colorId;
            this.quantity = count;
        }
    }

    private Integer productsDbVersion;
    private Integer appVersion;
    private String deviceUUid;

    private SelectedProductDAO mSelectedProductDAO;
    private ProductDAO mProductDAO;
    private RoomDAO mRoomDAO;

    /**
     * Keyed by "productId-colourId": product 12 in colour 3 gives "12-3". Each value carries the
     * summed count and price for that pair.
     */
    HashMap<String, SelectedProduct> groupedProducts = new HashMap<>();

    public ProjectItemsJsonBuilder(Integer productsDbVersion, Integer appVersion, String deviceUUID, RoomDAO roomDAO, SelectedProductDAO selectedProductDAO, ProductDAO productDAO){
        mRoomDAO = roomDAO;
        mSelectedProductDAO = selectedProductDAO;
        mProductDAO = productDAO;
        this.productsDbVersion = productsDbVersion;
        this.appVersion = appVersion;
        this.deviceUUid = deviceUUID;
    }

    public ProjectPayload build(Project project){
        ArrayList<Room> roomList = mRoomDAO.getAllByProject(project.getId());

        Float projectTotalPrice = 0.0f;
        for(Room currroom : roomList){
            // Rooms whose product count is zero or less are skipped without querying their
            // selections.
            if(currroom.getProductCount() > 0) {
                ArrayList<SelectedProduct> currentProductList = mSelectedProductDAO.getAllByRoom(currroom.getId());

                for (SelectedProduct product : currentProductList) {

                    ProductColors.Color selectedColor = null;
                    // Only selections whose symbol contains "/" use their own stored colour id.
                    // For any other symbol selectedColor stays null, and the product's first
                    // listed colour is used below.
                    if(product.getSymbol().contains("/"))
                        selectedColor = ProductColors.getColor(product.getColorId());

                    Product productDef = mProductDAO.get(product.getProductId());

                    // A selection whose product definition is not found is left out of the totals
                    // and the payload.
                    if(productDef != null) {
                        Integer activeColorId = 0;
                        if(selectedColor != null){
                            activeColorId = selectedColor.getId();
                        }else{
                            activeColorId = productDef.getColorList().get(0).getId();
                        }
                        // The line price is the definition's price for the active colour times the
                        // selected count, so 2 items at 10.5 give 21.0. The same value is also
                        // written onto the selection object.
                        Float currentItemPrice = productDef.getPriceForColor(activeColorId) * product.getCount();

                        product.setPrice(currentItemPrice);

                        String key = productDef.getId() + "-" + activeColorId;

                        SelectedProduct groupedProduct = groupedProducts.get(key);

                        if (groupedProduct == null) {
                            // A new group starts with count 0 and price 0 and is filled by the
                            // additions below. Its colour id is the active one only when the
                            // selection had its own colour; otherwise it is stored as 0, even
                            // though the price used the first listed colour.
                            groupedProduct = SelectedProduct.createSingleProduct(
                                    productDef.getId(),
                                    0,
                                    product.getSymbol(),
                                    product.getName(),
                                    "",
                                    selectedColor != null ? activeColorId : 0,
                                    0,
                                    0f,
                                    product.getGroupId(),
                                    product.getProductType(),
                                    product.getSlotCount());

                            groupedProducts.put(key, groupedProduct);
                        }

                        groupedProduct.setCount(groupedProduct.getCount() + product.getCount());
                        groupedProduct.setPrice(groupedProduct.getPrice() + currentItemPrice);

                    }
                }

            }
        }

        return createJSONContent(project);
    }

    private ProjectPayload createJSONContent(Project project){
        // Array order follows HashMap iteration, so items do not come out in room or selection
        // order.
        ProjectItemPayload[] itemsList = new ProjectItemPayload[groupedProducts.size()];

        int n = 0;
        for(Map.Entry<String, SelectedProduct> entry : groupedProducts.entrySet()){
            SelectedProduct groupedProduct = entry.getValue();
            ProductColors.Color color = ProductColors.getColor(groupedProduct.getColorId());
            // COLOR_NO_COLOR is sent when the stored colour id does not resolve through
            // ProductColors.getColor.
            Integer colorId = ProductColors.COLOR_NO_COLOR;
            if(color != null)
                colorId = color.getId();

            itemsList[n] = new ProjectItemPayload(groupedProduct.getProductId(), colorId, groupedProduct.getCount());
            n++;
        }

        ProjectPayload projectPayload = new ProjectPayload();
        projectPayload.products = itemsList;
        projectPayload.id = project.getId();
        projectPayload.name = project.getName();
        projectPayload.productsDbVersion = productsDbVersion;
        projectPayload.appVersion = appVersion;
        projectPayload.deviceUuid = deviceUUid;
        return projectPayload;
    }
}
