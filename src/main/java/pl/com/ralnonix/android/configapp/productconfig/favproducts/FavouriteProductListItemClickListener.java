/*
 * Callback through which the favourites adapter reports the FavouriteProduct behind a tapped row.
 */
package pl.com.ralnonix.android.configapp.productconfig.favproducts;

import pl.com.ralnonix.android.configapp.productconfig.model.FavouriteProduct;

interface FavouriteProductListItemClickListener {
    void onItemClick(FavouriteProduct item);
}
