package pl.com.ralnonix.android.configapp.productconfig.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.productconfig.SelectedProductListAdapter;
import pl.com.ralnonix.android.configapp.productconfig.activity.ProductConfigActivity;
import pl.com.ralnonix.android.configapp.productconfig.dao.ProjectDAO;
import pl.com.ralnonix.android.configapp.productconfig.dao.RoomDAO;
import pl.com.ralnonix.android.configapp.productconfig.dao.SelectedProductDAO;
import pl.com.ralnonix.android.configapp.productconfig.favproducts.FavouriteProductListDialog;
import pl.com.ralnonix.android.configapp.productconfig.model.Product;
import pl.com.ralnonix.android.configapp.productconfig.model.Project;
import pl.com.ralnonix.android.configapp.productconfig.model.Room;
import pl.com.ralnonix.android.configapp.productconfig.model.SelectedProduct;
import pl.norderix.android.widget.PopupMenuWithIcons;

/**
 * Shows the products chosen for one room. The activity must implement
 * OnSelectedProductListClickListener, and setRoom must be called before the view is created,
 * because onCreateView reads mRoom without a null check.
 */
public class SelectedProductListFragment extends Fragment implements SelectedProductListAdapter.OnSelectedProductItemClickListener {


	public static SelectedProductListFragment create() { // statyczna metoda tworzaca fragment
		return new SelectedProductListFragment();
	}


	private Room mRoom;

	// lista wybranych produktów
	ListView mProductList;
	// adapter do listy produktow
	SelectedProductListAdapter mProductsAdapter; // zaladowanie danych do listy
	// info panel
	protected ViewGroup mInfoPanel;
	protected TextView mFrameCountWarning;
	// activity nadrzędne
	ProductConfigActivity mParentActivity;
	// delegat obsługujący dodawanie/edycję/usuwanie produktów
	OnSelectedProductListClickListener mSelectedProductClickDelegate;
	// DAO
	ProjectDAO mProjectDAO;
	RoomDAO mRoomDAO;
	SelectedProductDAO mSelectedProductDAO;
	// dialog z ulubionymi produktami
	FavouriteProductListDialog mFavListDialogFragment;

	




	// tworzenie widoku fragmentu
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment (tworzy treść fragmentu)
		View view = inflater.inflate(R.layout.config_selected_products_fragment, container, false);

		// informacja o braku produktów - tekst do info
		String noProductsNfoText = getString(R.string.pc_no_products_info);
		// Only the first "+" in the text is coloured. If the text has no "+", it keeps the plain
		// layout text and no span is applied.
		int plusPos = noProductsNfoText.indexOf("+"); // wyróżniony kolorem plus

		if (plusPos != -1) {
			SpannableString spanSb = new SpannableString(noProductsNfoText);
			// The span covers exactly one character, from plusPos to plusPos + 1, which is the "+"
			// itself.
			spanSb.setSpan(new ForegroundColorSpan(0xFFFF5722), plusPos, plusPos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			((TextView) view.findViewById(R.id.info_text)).setText(spanSb, TextView.BufferType.SPANNABLE);
		}

		mProductList = view.findViewById(R.id.selected_product_List);
		mInfoPanel = view.findViewById(R.id.no_products_info);


		// Going back pops this fragment off the back stack at once, instead of finishing the
		// activity.
		view.findViewById(R.id.fab_back).setOnClickListener((View v) -> {
			getFragmentManager().popBackStackImmediate(); // powrót ze stosu
		});

		view.findViewById(R.id.fab_add_product).setOnClickListener((View v) -> {
			// poinformuj delegata/parent o tym ze mamy zaczac przypisywanie produktow do pokoju
			mSelectedProductClickDelegate.onSelectedProductAdd(mRoom);
		});


		// The header is added before setAdapter. With a header, list positions are shifted by one,
		// so the click listener uses parent.getItemAtPosition, which accounts for the header.
		View listHeader = View.inflate(mParentActivity, R.layout.config_selected_product_list_header, null); // header mogl by byc wewnabr fragmentu ale pod listview?
		// The header is not selectable, so clicking it never reaches the item click listener as a
		// product.
		mProductList.addHeaderView(listHeader, null, false); // wstawienie headera
		mProductList.setAdapter(mProductsAdapter);
		// zaladuj elementy do adaptera więcej metod w metodzie
		updateAdapterItems();

		// uzytkownik wybiera produkt z listy
		mProductList.setOnItemClickListener((AdapterView<?> parent, View view1, int position, long id) -> {
			// parent - lista, view1 - kliknięty element, position - pozycja elementu, id - identyfikator wiersza
			// parent.getItemAtPosition(position) - pozwala zwrocic nam interesujacy element
			SelectedProduct selProd = (SelectedProduct) parent.getItemAtPosition(position);//trzeba zwrocic obiekt selested product
			// poinformuj delegata że nastapiło kliknięcie
			mSelectedProductClickDelegate.onSelectedProductClick(selProd);
		});

		((TextView) view.findViewById(R.id.list_header_room)).setText(mRoom.getName()); // okresla pokoj dla którego jest lista
		mFrameCountWarning = view.findViewById(R.id.frame_count_warning); // ostrzezenie o liczbie ramek

		// The favourites dialog is created once and reused, with its room id reset on every open.
		// This way it always targets the room currently shown.
		view.findViewById(R.id.fab_fav_products).setOnClickListener((View v) -> {
			if (mFavListDialogFragment == null) {
				mFavListDialogFragment = new FavouriteProductListDialog();
			}
			mFavListDialogFragment.setRoomId(mRoom.getId());
			mFavListDialogFragment.show(getFragmentManager(), mFavListDialogFragment.getTag()); // dostep do mananager oraz podanie tagu
		});

		// Both panels are refreshed after all views are bound. Before this point mInfoPanel and
		// mFrameCountWarning could still be null, and the update methods would skip them.
		updateInfoPanelVisibility();
		updateFrameCountWarningVisibility();

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {// zapis stanu kiedy uzytkownik opuszcza activity
		super.onSaveInstanceState(outState);
		// Only the room id is saved. onCreate reloads the full room from RoomDAO so that it is not
		// stale.
		outState.putInt("curRoomId", mRoom.getId());  // nie obchodzi nas kolor lub nazwa tylko klucz
	}

	// odtworzenie pokoju, zamknięcie activity gdy pokoju brak
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// This relies on onAttach having run first, which it does in the fragment lifecycle,
			// because that is where mRoomDAO is set.
			setRoom(mRoomDAO.get(savedInstanceState.getInt("curRoomId")));
			if (mRoom == null) { // sanity
				// If the saved room no longer exists, the activity is finished. Execution still
				// continues and creates the adapter.
				mParentActivity.finish();
			}
		}

		// The adapter starts empty. updateAdapterItems fills it later from the DAO.
		mProductsAdapter = new SelectedProductListAdapter(mParentActivity, new ArrayList<SelectedProduct>());
		mProductsAdapter.setOnSelectedProductListClickListener(this);
	}

	// miejsce przeslania instancji activity do fragmentu
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// wyciągamy z activity delegata obsługującego listę
		if (!(context instanceof OnSelectedProductListClickListener)) {
			// The delegate is required: the add, edit and delete events are sent to the hosting
			// activity.
			throw new ClassCastException(context.toString() + " must implemenet OnSelectedProductListClickListener");
		}
		mSelectedProductClickDelegate = (OnSelectedProductListClickListener) context;

		// przypisz wszystkie ważne obiekty z activity tym samym kontekstem (context)
		mParentActivity = (ProductConfigActivity) context;
		setProjectDAO(mParentActivity.getAppHandle().getProjectDAO());
		setRoomDAO(mParentActivity.getAppHandle().getRoomDAO());
		setSelectedProductDAO(mParentActivity.getAppHandle().getSelectedProductDAO());
	}

	@Override
	public void onStart() {
		super.onStart();
		mParentActivity.setTitle(R.string.pc_selected_products_title);  // ustaw tytuł
	}

	protected void updateInfoPanelVisibility() {
		if (mInfoPanel != null) {
			// The "no products" info is shown only when the adapter is empty. The header is not
			// counted here.
			mInfoPanel.setVisibility(mProductsAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
		}
	}

	protected void updateFrameCountWarningVisibility() {
		if (mFrameCountWarning != null) {
			boolean shouldDisplayFrameWarning = mParentActivity.getDisplayFrameCountWarnigsPref();
			// The warning applies only to rooms with a version above 0, and only when the
			// preference is enabled.
			shouldDisplayFrameWarning = shouldDisplayFrameWarning && mRoom.getVersion() > 0;
			if (shouldDisplayFrameWarning) {
				String frameWarning = String.format(getString(R.string.pc_frame_count_warning), mRoom.getFrameCount(), mRoom.getModuleCount());
				mFrameCountWarning.setText(frameWarning);
				// The text is always filled in, but it is shown only when the frame and module
				// counts differ. With 3 frames and 3 modules it stays hidden. equals is used
				// because the counts are boxed Integers.
				mFrameCountWarning.setVisibility(mRoom.getFrameCount().equals(mRoom.getModuleCount()) ? View.GONE : View.VISIBLE);
			} else {
				mFrameCountWarning.setVisibility(View.GONE);
			}
		}
	}

	protected void updateAdapterItems() {

		// pobierz zapisane prodkty dla pokoju
		ArrayList<SelectedProduct> existingSelProds = mSelectedProductDAO.getAllByRoom(mRoom.getId());
		mProductsAdapter.setProductList(existingSelProds);
		// dodatkowo, zapewnie hak na oddwieżenie widoku
		if (mProductList != null) {
			// Scrolling to the top is posted, so it runs after the list has taken in the new data.
			mProductList.post(() -> {
				// po bindowaniu danych ustaw selekcję na pozycję 0
				mProductList.setSelection(0);
			});
		}
	}

	protected void updateRoomData() {
		// pobieramy dane dla pokoju
		mRoom = mRoomDAO.get(mRoom.getId());
	}


	/**
	 * Returns false without changing anything when the product, its room or its project is
	 * missing. Totals are recalculated only after a successful delete.
	 */
	public boolean deleteSelectedProduct(SelectedProduct delProd) {
		if (delProd == null) {
			return false;
		}

		// pobierz obiekt pokoju
		Room prodRoom = mRoomDAO.get(delProd.getRoomId());
		if (prodRoom == null) {
			return false;
		}

		Project prodProject = mProjectDAO.get(prodRoom.getProjectId());
		if (prodProject == null) {
			return false;
		}
		// usuń
		boolean deleted = mSelectedProductDAO.delete(delProd);
		if (deleted) {
			// przelicz ceny
			SparseArray<SelectedProductDAO.RoomStats> costForRooms = mSelectedProductDAO.getCostForRooms(); //zwraca SparseArray<RoomStats> [pokoj] produkty/koszt dla wszystkih pokoi

			// There is no entry for the room once its last product has been removed. In that case
			// the counts are reset to 0.
			SelectedProductDAO.RoomStats costForCurRoom = costForRooms.get(prodRoom.getId());// koszty dla pokoju
			if (costForCurRoom != null) {
				prodRoom.setProductCount(costForCurRoom.productCount);// jak costForCurRoom to istieja produkty i mozna obliczyc dla nich koszty
				prodRoom.setCost(costForCurRoom.cost);
			} else {
				prodRoom.setProductCount(0);// jesli brak costForCurRoom to nie ma juz żadnych produktów dla pokoju i zerujemy dane
				prodRoom.setCost(0f);
			}

			SparseArray<Float> costForProjects = mSelectedProductDAO.getCostForProjects(costForRooms); // ceny projektow liczone z cost for rooms
			// 0f defult to nie bedzie nullpointaer exeception
			prodProject.setCost(costForProjects.get(prodProject.getId(), 0f)); // projekt nie ma productow projekt agreguje pokoje

			// przelicz moduły i ramki
			switch (delProd.getProductType()) {
				case Product.TYPE_MODULE:
					// Module and frame counts are reduced by quantity times slot count. For
					// example, 2 pieces × 3 slots takes 6 off the count. Other product types
					// change neither count.
					prodRoom.setModuleCount(prodRoom.getModuleCount() - delProd.getCount() * delProd.getSlotCount());
					break;


				case Product.TYPE_FRAME:
					prodRoom.setFrameCount(prodRoom.getFrameCount() - delProd.getCount() * delProd.getSlotCount());
					break;
			}

			// The project and the room are stored separately. The room is written after the
			// project.
			mProjectDAO.store(prodProject);
			mRoomDAO.store(prodRoom);


			// zaktualizuj dane wyświetlanego pokoju
			mRoom.setCost(prodRoom.getCost());
			mRoom.setProductCount(prodRoom.getProductCount());
			mRoom.setModuleCount(prodRoom.getModuleCount());
			mRoom.setFrameCount(prodRoom.getFrameCount());
		}

		return deleted;
	}

	public void setRoomDAO(RoomDAO rDAO) {
		mRoomDAO = rDAO;
	}

	public void setProjectDAO(ProjectDAO pDAO) {
		mProjectDAO = pDAO;
	}

	public void setSelectedProductDAO(SelectedProductDAO spDAO) {
		mSelectedProductDAO = spDAO;
	}

	public void setRoom(Room room) {
		mRoom = room;
	}

	// metoda wywoływana z activity
	public void notifyProductsChanged() {
		// Nothing is refreshed before a room has been set.
		if (mRoom != null) {
			updateRoomData();
			updateAdapterItems();
			updateInfoPanelVisibility();
			updateFrameCountWarningVisibility();
		}
	}

	// definiujemy interface delegata obsługującego kliknięcia elementów listy
	public interface OnSelectedProductListClickListener {
		public void onSelectedProductClick(SelectedProduct product);// jesli produkt ma zostac edytowany

		public void onSelectedProductAdd(Room room);// dodawanie do ktoregos pokoju

		public void onSelectedProductDelete();
	}

	// implementowanie miejsca delegowania zdarzenia
	@Override
	public void onSelectedProductItemMenuClick(int pos, View _view) {
		// pos comes from the adapter, so it has no header offset.
		final SelectedProduct item = mProductsAdapter.getItem(pos);

		if (item == null) {
			return;
		}

		// 1. Create a new Popup menu
		final PopupMenuWithIcons popupMenu = new PopupMenuWithIcons(mParentActivity);

		// 2. Menu and menu items can be added with code
		popupMenu.addItem(R.id.pop_menu_product_delete, getString(R.string.pc_menu_delete_product), R.drawable.ic_delete_grey600_24dp); // usuń produkt

		// 3. Set the on item click listener
		popupMenu.setOnItemClickListener((menuItem) -> { // delegator

			switch (menuItem.getId()) {
				case R.id.pop_menu_product_delete: {
					(new AlertDialog.Builder(mParentActivity, R.style.custom_dialog))
							.setTitle(R.string.pc_delete_product_dialog)
							.setPositiveButton(R.string.dlg_button_delete, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {// usuwamy
									// If the delete fails, a notification is shown, but the list
									// is still reloaded and the delegate is still notified.
									if (!deleteSelectedProduct(item)) {
										mParentActivity.displayNotification(R.string.pc_delete_product_error);
									}
									updateAdapterItems();
									updateInfoPanelVisibility();
									updateFrameCountWarningVisibility();
									mSelectedProductClickDelegate.onSelectedProductDelete();
								}
							})
							.setNegativeButton(R.string.dlg_button_cancel, null)
							.show();
				}
			}
		});

		// 4. Display the menu, once the listener has been set.
		popupMenu.show(_view);
	}
}
