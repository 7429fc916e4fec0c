/*
 * Lets the user add a product to a room or change an existing selection, then returns the choice
 * to the calling screen. onCreate reads product, room, quantity, color and edit type from the
 * launching intent, and closes at once when a required id is missing or the product cannot be
 * loaded. Otherwise it shows product details, the products it requires, its picture, a quantity
 * field and, for products with several colors, a color picker; updateTotal recalculates quantity
 * and net cost whenever quantity or color changes. The confirm button recalculates once more, may
 * save the color as the room default, and returns every value in a RESULT_OK intent, while the
 * favourite checkbox writes to the favourites store as soon as it is tapped.
 */
package pl.com.ralnonix.android.configapp.productconfig.activity;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.BaseActivity;
import pl.com.ralnonix.android.configapp.BitmapHelper;
import pl.com.ralnonix.android.configapp.productconfig.ProductColorSpinnerAdapter;
import pl.com.ralnonix.android.configapp.productconfig.dao.FavouriteProductDAO;
import pl.com.ralnonix.android.configapp.productconfig.model.FavouriteProduct;
import pl.com.ralnonix.android.configapp.productconfig.model.Product;
import pl.com.ralnonix.android.configapp.productconfig.model.ProductCategory;
import pl.com.ralnonix.android.configapp.productconfig.model.ProductColors;
import pl.com.ralnonix.android.configapp.productconfig.model.ProductGroups;

public class SelectedProductEditActivity extends BaseActivity implements BaseActivity.SubActivity {
	public static final int ADD_PRODUCT_REQUEST = 101;
	public static final int EDIT_PRODUCT_REQUEST = 102;
	/**
	 * Carries EDIT_TYPE_ADD or EDIT_TYPE_CHANGE; the value is sent back unchanged under
	 * INTENT_RESP_TYPE.
	 */
	public static final String INTENT_REQ_TYPE = "pl.com.ralnonix.android.configapp.REQ_TYPE";
	public static final int EDIT_TYPE_ADD = 1;
	public static final int EDIT_TYPE_CHANGE = 2;
	public static final String INTENT_REQ_PRODUCT_ID = "pl.com.ralnonix.android.configapp.REQ_PRODUCT_ID";
	public static final String INTENT_REQ_ROOM_ID = "pl.com.ralnonix.android.configapp.REQ_ROOM_ID";
	public static final String INTENT_REQ_SELECTED_PRODUCT_ID = "pl.com.ralnonix.android.configapp.REQ_SELECTED_PRODUCT_ID";
	public static final String INTENT_REQ_SELECTED_PRODUCT_COLOR = "pl.com.ralnonix.android.configapp.REQ_SELECTED_PRODUCT_COLOR";
	public static final String INTENT_REQ_SELECTED_PRODUCT_QUANTITY = "pl.com.ralnonix.android.configapp.REQ_SELECTED_PRODUCT_QUANTITY";
	public static final String INTENT_RESP_PRODUCT_ID = "pl.com.ralnonix.android.configapp.RESP_PRODUCT_ID";
	public static final String INTENT_RESP_PRODUCT_COLOR = "pl.com.ralnonix.android.configapp.RESP_PRODUCT_COLOR";
	public static final String INTENT_RESP_PRODUCT_QUANTITY = "pl.com.ralnonix.android.configapp.RESP_PRODUCT_QUANTITY";
	public static final String INTENT_RESP_ROOM_ID = "pl.com.ralnonix.android.configapp.RESP_ROOM_ID";
	public static final String INTENT_RESP_TOTAL_PRICE = "pl.com.ralnonix.android.configapp.RESP_TOTAL_PRICE";
	public static final String INTENT_RESP_SELECTED_PRODUCT_ID = "pl.com.ralnonix.android.configapp.RESP_SELECTED_PRODUCT_ID";
	public static final String INTENT_RESP_TYPE = "pl.com.ralnonix.android.configapp.RESP_TYPE";
	int mEditType;
	Product mProduct;
	Spinner mColorSpinner;
	int mSelectedProductId;
	/**
	 * Unit price for the chosen color times mQuantity, written by updateTotal and returned under
	 * INTENT_RESP_TOTAL_PRICE.
	 */
	Float mTotalPrice = 0f;
	/**
	 * Starts from the intent (1 when absent) and is then overwritten by updateTotal from the text
	 * field, which never leaves it below 1.
	 */
	Integer mQuantity;
	int mRoomId;
	TextView mCostText;
	TextView mPriceText;
	AssetManager mAssetManager;
	ImageView mProductImage;
	boolean mInFavProducts;
	EditText mQuantityInput;
	ProductColors.Color mSelectedProductColor;
	ProductColorSpinnerAdapter mColorsAdapter;
	CheckBox mFavSwitch;
	CheckBox mDefaultRoomColorSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get product ID from intent
		Intent intent = getIntent();
		int productId = intent.getIntExtra(INTENT_REQ_PRODUCT_ID, -1);
		mRoomId = intent.getIntExtra(INTENT_REQ_ROOM_ID, -1);
		mQuantity = intent.getIntExtra(INTENT_REQ_SELECTED_PRODUCT_QUANTITY, 1);
		mSelectedProductId = intent.getIntExtra(INTENT_REQ_SELECTED_PRODUCT_ID, -1);
		int selectedColorId = intent.getIntExtra(INTENT_REQ_SELECTED_PRODUCT_COLOR, -1);
		mEditType = intent.getIntExtra(INTENT_REQ_TYPE, -1);
		// The title is chosen before validation, so any edit type other than EDIT_TYPE_ADD,
		// including a missing one, gets the edit title.
		setTitle(mEditType == EDIT_TYPE_ADD ? R.string.pc_add_activity_title : R.string.pc_edit_activity_title);

		// -1 marks an extra that was not sent; the selected product id and color are not checked
		// and may stay -1.
		if (-1 == mEditType || -1 == productId || -1 == mRoomId) {
			finish();
			return;
		}

		mProduct = mApp.getProductDAO().get(productId);

		if (mProduct == null) {
			displayNotification(R.string.pc_product_not_found);
			finish();
			return;
		}

		// if adding product use default color specified in "keep color" setting
		if (mEditType == EDIT_TYPE_ADD) {
			// When adding, the color sent in the intent is ignored and the room's default color is
			// used instead.
			selectedColorId = getAppHandle().getDefaultColorForRoom(mRoomId);
		}

		// sanity check
		if (mProduct.hasColor(selectedColorId)) {
			mSelectedProductColor = ProductColors.getColor(selectedColorId);
		} else {
			// just use first from the list
			mSelectedProductColor = mProduct.getColorList().get(0);
		}

		mAssetManager = getAssets();

		// Load all required products
		ArrayList<Product> reqProducts = new ArrayList<Product>();
		// Required product ids that the DAO cannot find are skipped instead of stopping the
		// screen.
		for (Integer pId : mProduct.getRequiredProducts()) {
			Product rProduct = mApp.getProductDAO().get(pId);
			if (rProduct != null) {
				reqProducts.add(rProduct);
			}
		}

		// Display required products warning
		if (reqProducts.size() > 0) {
			LayoutInflater inflater = LayoutInflater.from(this);

			// Show warning text
			LinearLayout wrapper = findViewById(R.id.reqproducts_container);
			wrapper.setVisibility(View.VISIBLE);
			TextView warningText = findViewById(R.id.product_warning);
			warningText.setVisibility(View.VISIBLE);

			// Show list of required products
			LinearLayout reqProductsWrapper = findViewById(R.id.reqproducts_list);
			for (Product reqProduct : reqProducts) {
				ProductCategory reqPCategory = mApp.getProductCategoryDAO().get(reqProduct.getCategoryId());

				RelativeLayout rowView = (RelativeLayout) inflater.inflate(
						R.layout.config_required_product_row, reqProductsWrapper,
						false);

				// Product symbol
				TextView symbolView = (TextView) rowView
						.findViewById(R.id.pc_reqproduct_symbol);
				symbolView.setText(reqProduct.getSymbol());

				// Product name
				TextView nameView = (TextView) rowView
						.findViewById(R.id.pc_reqproduct_name);
				nameView.setText(reqProduct.getName());

				// Product category name
				TextView categoryView = (TextView) rowView
						.findViewById(R.id.pc_reqproduct_category);
				categoryView.setText(reqPCategory.getName());

				// Product image
				try {
					ImageView productImage = (ImageView) rowView
							.findViewById(R.id.pc_reqproduct_image);
					// Required products show their default picture, while the main image below
					// uses the file for the selected color.
					InputStream ims = mAssetManager.open(ProductGroups
							.getAssetPathForGroup(reqProduct.getGroupId())
							+ reqProduct.getDefaultPictureFilename()
							+ ".jpg");
					Bitmap image = BitmapHelper.decodeSampledBitmapFromStream(ims,
							productImage.getMeasuredWidth(),
							productImage.getMeasuredHeight());
					ims.close();
					productImage.setImageBitmap(image);
				} catch (Exception e) {
					Log.d("bhouse", "Product image not found: " + reqProduct.getSymbol());
				}

				reqProductsWrapper.addView(rowView);
			}
		}

		mCostText = findViewById(R.id.product_cost_text);
		mPriceText = findViewById(R.id.product_price);

		ProductCategory category = mApp.getProductCategoryDAO().get(mProduct.getCategoryId());
		((TextView) findViewById(R.id.product_name)).setText(mProduct.getName());
		// Same rule as the selected product list: frames of SIMON_54PREMIUM get "Premium" after
		// the group name.
		String groupNameEx = "";
		if (mProduct.getGroupId() == ProductGroups.SIMON_54PREMIUM
				&& mProduct.getProductType() == Product.TYPE_FRAME) {
			groupNameEx = "Premium";
		}
		((TextView) findViewById(R.id.product_group)).setText(String.format("%s %s",
				ProductGroups.getGroupName(mProduct.getGroupId()), groupNameEx));
		((TextView) findViewById(R.id.product_category)).setText(category.getName());
		((TextView) findViewById(R.id.product_symbol)).setText(mProduct.getSymbol());

		// Product description
		if (mProduct.getDescription() != null && mProduct.getDescription().length() > 0) {
			((TextView) findViewById(R.id.product_description))
					.setText(mProduct.getDescription().replace("\\n", "\n"));
			((TextView) findViewById(R.id.product_description)).setVisibility(View.VISIBLE);
		}

		// mCostText and mPriceText are looked up before these calls, and the quantity field is set
		// up before the color spinner, because setupColorSpinner may call updateTotal, which reads
		// all three.
		setupProductImage();
		setupQuantityInput();
		setupColorSpinner();

		((Button) findViewById(R.id.product_add_cancel_button))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		mDefaultRoomColorSwitch = findViewById(R.id.checkbox_keep_color);

		((Button) findViewById(R.id.product_add_button)).setText(
				mEditType == EDIT_TYPE_ADD ? R.string.dlg_button_add : R.string.dlg_button_modify);
		((Button) findViewById(R.id.product_add_button)).setOnClickListener((v) -> {
			// update total cost
			updateTotal();

			// The updateTotal call just above reads the field again, so text typed since the last
			// update is included. When the keep-color box is ticked, the chosen color becomes the
			// room default that later add screens use in onCreate.
			if (mDefaultRoomColorSwitch.isChecked()) {
				getAppHandle().setDefaultColorForRoom(mRoomId, mSelectedProductColor.getId());
			}

			// Return to caller activity with result data
			Intent resultIntent = new Intent();
			// Besides the chosen product, color, quantity and total, the room id, selected product
			// id and edit type are echoed back so the caller can tell an add from a change.
			resultIntent.putExtra(INTENT_RESP_PRODUCT_ID, mProduct.getId());
			resultIntent.putExtra(INTENT_RESP_PRODUCT_COLOR, mSelectedProductColor.getId());
			resultIntent.putExtra(INTENT_RESP_PRODUCT_QUANTITY, mQuantity);
			resultIntent.putExtra(INTENT_RESP_ROOM_ID, mRoomId);
			resultIntent.putExtra(INTENT_RESP_TOTAL_PRICE, mTotalPrice);
			resultIntent.putExtra(INTENT_RESP_SELECTED_PRODUCT_ID, mSelectedProductId);
			resultIntent.putExtra(INTENT_RESP_TYPE, mEditType);
			setResult(RESULT_OK, resultIntent);
			// Close activity
			finish();
		});

		setupFavourities();
	}

	private void setupColorSpinner() {
		final ArrayList<ProductColors.Color> colors = mProduct.getColorList();
		// The picker appears only when there are at least two colors; otherwise its section is
		// hidden and updateTotal is called directly to fill in the prices.
		if (colors.size() > 1) {
			mColorSpinner = findViewById(R.id.product_modul_color_spinner);
			mColorsAdapter = new ProductColorSpinnerAdapter(this, colors);
			mColorSpinner.setAdapter(mColorsAdapter);
			mColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// A new color can change both the unit price and the picture file, so both are
					// refreshed.
					mSelectedProductColor = mColorsAdapter.getItem(position);
					updateTotal();
					setupProductImage();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// set selection
			int selectedPos = 0;
			// Finds the list position of the preselected color; for colors [A, B, C] with C chosen
			// it selects 2, and a color not in the list keeps position 0.
			for (int i = 0; i < colors.size(); ++i) {
				if (colors.get(i).getId() == mSelectedProductColor.getId()) {
					selectedPos = i;
					break;
				}
			}
			mColorSpinner.setSelection(selectedPos);
		} else {
			(findViewById(R.id.pc_color_selector)).setVisibility(View.GONE);
			updateTotal();
		}
	}

	private void setupQuantityInput() {
		mQuantityInput = findViewById(R.id.product_quantity_input);
		// The text is set before the TextWatcher is added further down, so filling in the starting
		// value does not call updateTotal.
		mQuantityInput.setText(String.format(Locale.getDefault(), "%d", mQuantity));
		mQuantityInput.setOnFocusChangeListener((v, hasFocus) -> {
            // On losing focus, an empty field is reset to "1"; that setText also fires the
            // TextWatcher, so updateTotal runs twice here.
            if (!hasFocus) {
                hideKeyboard(v);
                // check and set default value
                if (mQuantityInput.getText().toString().isEmpty()) {
                    mQuantityInput.setText("1");
                }
                updateTotal();
            }
        });
		mQuantityInput.setOnKeyListener((v, keyCode, event) -> {
            // Enter is consumed and focus is cleared, which runs the focus listener above to fill
            // an empty field and update the total.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                hideKeyboard(v);

                // remove focus
                mQuantityInput.clearFocus();

                return true;
            }
            return false;
        });

		// Each edit recalculates the total. When updateTotal resets the field to "1",
		// onTextChanged runs once more, reads "1", and stops.
		mQuantityInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,int before, int count) {
				updateTotal();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {}
		});
	}

	/**
	 * Method reloads product image from assets
	 */
	private void setupProductImage() {
		// The file name depends on the selected color, so this runs again whenever the color
		// changes. The image is decoded at full size, and a failure leaves the previous picture on
		// screen.
		mProductImage = findViewById(R.id.product_image);
		try {
			InputStream ims = mAssetManager.open(ProductGroups
					.getAssetPathForGroup(mProduct.getGroupId())
					+ mProduct.getPictureFilenameForColor(mSelectedProductColor.getId())
					+ ".jpg"
			);
			Bitmap image = BitmapFactory.decodeStream(ims);
			ims.close();
			mProductImage.setImageBitmap(image);
		} catch (Exception e) {
			Log.d("bhouse", "Product image not found: " + mProduct.getSymbol());
		}
	}

	private void setupFavourities() {
		FavouriteProductDAO favDAO = getAppHandle().getFavouriteProductDAO();

		// Check if product is in favourities
		mInFavProducts = (favDAO.getByProductId(mProduct.getId()) != null);

		// Display proper state of fav switch
		mFavSwitch = findViewById(R.id.checkbox_fav);
		mFavSwitch.setChecked(mInFavProducts);
		// A click listener sees the box after it has toggled, so isChecked gives the new state.
		// The store or delete happens at once, even if the edit is later cancelled, and a notice
		// appears only when the DAO call returns true.
		mFavSwitch.setOnClickListener((v) -> {
			if (mFavSwitch.isChecked()) {
				// in favourities -> add
				FavouriteProduct favProduct = FavouriteProduct.createFromProduct(mProduct);
				if (favDAO.store(favProduct)) {
					displayNotification(getString(R.string.pc_fav_product_added));
				}
			} else {
				// not in favourities -> delete
				if (favDAO.deleteByProductId(mProduct.getId())) {
					displayNotification(getString(R.string.pc_fav_product_deleted));
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The toolbar home button closes the screen without setting a result, like the cancel
		// button.
		if (id == android.R.id.home) {
			finish();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected int getActivityLayoutResource() {
		return R.layout.activity_product_edit;
	}

	@Override
	protected int getNavDrawerItemId() {
		return NAVDRAWER_ITEM_NONE;
	}

	private void updateTotal() {
		// An empty field counts as 1. Text that is not an integer, such as a value beyond int
		// range, counts as 0 and is reset below.
		try {
			mQuantity = (mQuantityInput.getText().toString().isEmpty() ? 1 : Integer.valueOf(mQuantityInput.getText().toString()));
		} catch (NumberFormatException e) {
			mQuantity = 0;
		}
		// Zero, negative and unreadable quantities are reset to 1, both in the field and in the
		// total.
		if(mQuantity <= 0) {
			mQuantityInput.setText("1");
			mQuantity = 1;
		}
		// The unit price depends on the color. For example, 12.50 at quantity 3 gives a total of
		// 37.50; the ",.2f" format adds grouping and two decimals in the device locale, so 1234.5
		// shows as "1,234.50" in a US locale.
		Float productPrice = mProduct.getPriceForColor(mSelectedProductColor.getId());
		mTotalPrice = productPrice*mQuantity;
		mCostText.setText(String.format(Locale.getDefault(), "%1$,.2f zł netto", mTotalPrice));
		mPriceText.setText(String.format(Locale.getDefault(), "%1$,.2f zł netto", productPrice));
	}
}
