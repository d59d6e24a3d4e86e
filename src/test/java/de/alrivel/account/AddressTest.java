/*
 * Drives the delivery address screens under Robolectric against the stub server and checks both
 * what the screens show and what ends up stored: the account's address list on the server for
 * logged-in users, and the private file local_addresses for guests. Each test first sets up the
 * stored state, either by giving a new account addresses before logging it in or by writing the
 * local file and rebuilding the address manager. It then opens a screen, fills and saves the form
 * through the helpers, and waits for the server's reply. The helpers build each screen with window
 * focus, pick a zip code the way a user does through the suggestion list, and read picker rows as
 * "right column|message" strings.
 */
package de.alrivel.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.alrivel.AppTest;
import de.alrivel.R;
import de.alrivel.android.activities.AddressActivity;
import de.alrivel.android.activities.LoginRegisterActivity;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.android.activities.WelcomeActivity;
import de.alrivel.android.fragments.AddressFragment;
import de.alrivel.android.fragments.DeliveryAreaFragment;
import de.alrivel.android.utils.NavigationState.UiType;
import de.alrivel.android.views.FocusableIcsSpinner;
import de.alrivel.entity.Address;
import de.alrivel.entity.AddressManager;
import de.alrivel.entity.DeliveryArea;
import de.alrivel.stubs.server.Accounts.Account;
import de.alrivel.stubs.server.Json;
import de.alrivel.stubs.server.Json.Obj;
import de.alrivel.stubs.server.StubData;
import de.alrivel.stubs.server.StubServer;

/** The delivery address jobs: add (drawer, picker footer, welcome screen), edit, delete, search from an address, choose for the cart. */
public class AddressTest extends AppTest {

	/**
	 * The running server's data; its areas map, looked up by area id, supplies both the area JSON
	 * for the picker and the zip code and city of test addresses.
	 */
	private static StubData data() {
		return StubServer.running().data;
	}

	/** Builds the activity with window focus, which the zip suggestions need. */
	private static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		// setup() runs create, start and resume; window focus is given only after that, once the
		// views exist.
		return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
	}

	/** The address picker as the cart starts it, for a shop delivering to the areas. */
	private static AddressActivity picker(int... areaIds) throws Exception {
		ArrayList<DeliveryArea> areas = new ArrayList<>();
		// Each area goes through the server's own JSON form and the app's DeliveryArea parser, so
		// the picker sees the areas exactly as the app would read them from a reply.
		for (int id : areaIds) areas.add(new DeliveryArea(new JSONObject(Json.write(data().areaJson(data().areas.get(id))))));
		// ACTION_PICK makes the activity act as the cart's chooser: it returns an address rather
		// than just listing them, as the last test checks.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddressActivity.class).setAction(Intent.ACTION_PICK)
				.putParcelableArrayListExtra(AddressActivity.EXTRA_DELIVERY_AREA_RESTRICTION, areas)
				.putExtra("de.alrivel.android.fragments.AddressListFragment.shopcolor", 0xFFC62828);
		// Only the activity is returned, so tests cannot move its life cycle on; they drive it
		// through its views.
		return open(AddressActivity.class, intent).get();
	}

	/** An address in the area, as user/ answers it (the server's own form). */
	private static Obj address(int id, String street, int areaId) {
		// Zip code and city are taken from the area itself, so the address belongs to that area by
		// its zip code as well as by delivery_area_id.
		Obj area = data().areas.get(areaId);
		return Json.obj("sex", 2, "firstname", "Anna", "lastname", "Berg", "company", "", "department", "", "street", street, "street_no", "5",
				"zipcode", area.str("zipcode"), "city", area.str("city"), "phone_area_code", "030", "phone_local_number", "1234567", "details", "",
				"address_id", id, "delivery_area_id", areaId);
	}

	/** Types the zip code and picks the first area that the suggestions offer. */
	private static void pickZip(Activity a, String zip) {
		AutoCompleteTextView zipView = (AutoCompleteTextView) a.findViewById(R.id.zipcode);
		// The field must hold focus, or the suggestions do not filter and show.
		zipView.requestFocus();
		zipView.setText(zip);
		// The suggestion adapter fills only after filtering ends, which happens off the main
		// thread, so the helper polls the looper instead of idling it once.
		waitUntil(() -> zipView.getAdapter().getCount() > 0);
		// Robolectric's window is never "app visible", so the suggestions do not open by themselves
		zipView.showDropDown();
		// Lets the opened popup lay out its rows before the keys arrive.
		idle();
		// DPAD_DOWN selects the first suggestion and ENTER picks it. Each key is sent as a down
		// and up pair, as a real key press would be.
		for (int key : new int[] { KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER }) {
			zipView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			zipView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
	}

	/**
	 * Plain text only: a zip code set this way is typed but not picked, which the form rejects.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Fills the form (Frau Anna Berg, phone 030 / 1234567); zip null leaves the zip field as it is. */
	private static void fill(Activity a, String street, String no, String zip) {
		((FocusableIcsSpinner) a.findViewById(R.id.sex)).setSelection(2);
		type(a, R.id.firstname, "Anna");
		type(a, R.id.lastname, "Berg");
		type(a, R.id.street, street);
		type(a, R.id.streetno, no);
		// With zip null the field keeps what it already holds, so a test can first type an
		// unpicked zip code or keep one picked earlier.
		if (zip != null) pickZip(a, zip);
		// The phone fields come after the zip pick, so a test can change them afterwards without
		// the pick overwriting them.
		type(a, R.id.phone_area_code, "030");
		type(a, R.id.phone_local_number, "1234567");
	}

	private static void save(Activity a) {
		// Saving a guest's address locally completes within this single idle. A request to the
		// server does not, so those tests wait with waitUntil afterwards.
		a.findViewById(R.id.button_save).performClick();
		idle();
	}

	private static List<JSONObject> localAddresses(Activity a) throws Exception {
		List<JSONObject> list = new ArrayList<>();
		// Each record is one writeUTF string holding a JSON object, read back until the stream
		// reports no bytes left; an empty file gives an empty list.
		try (DataInputStream in = new DataInputStream(a.openFileInput("local_addresses"))) {
			while (in.available() > 0) list.add(new JSONObject(in.readUTF()));
		}
		return list;
	}

	/** Writes the file as AddressManager does; the address manager is made again, as at the app's start, so that it reads the file. */
	private static void writeLocalAddresses(Obj... addresses) throws Exception {
		// Mode 0 (MODE_PRIVATE) replaces any earlier file contents, so the file holds only the
		// given addresses.
		try (DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput("local_addresses", 0))) {
			for (Obj a : addresses) out.writeUTF(Json.write(a));
		}
		// The manager reads the file only when it is created, so writing alone would not show.
		restartAddressManager();
	}

	private static void restartAddressManager() throws Exception {
		Field instance = AddressManager.class.getDeclaredField("theInstance");
		instance.setAccessible(true);
		// The singleton field is cleared first, so createInstance builds a new manager instead of
		// finding the old one.
		instance.set(null, null);
		AddressManager.createInstance(RuntimeEnvironment.getApplication());
	}

	/** The texts of the picker's address rows (right column and message); none while the editor shows. */
	private static List<String> rows(AddressActivity a) {
		ListView list = (ListView) a.findViewById(R.id.addressList);
		List<String> rows = new ArrayList<>();
		// A null list means the editor is showing, which gives no rows. Footers are left out of
		// the count, so with no addresses the loop never runs.
		for (int i = 0; list != null && i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			// Each row is built fresh with no view to reuse, so the text does not depend on what
			// the list currently has on screen.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.address_right)).getText() + "|" + ((TextView) row.findViewById(R.id.address_msg)).getText());
		}
		return rows;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String dialogMessage() {
		// Only the most recently shown dialog counts; earlier dialogs are never checked.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void tapDialog(int button) {
		// The button is one of the DialogInterface constants, for example BUTTON_NEGATIVE; the
		// idle then runs what the click queued.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	private static void longPress(AddressActivity a, int position) {
		ListView list = (ListView) a.findViewById(R.id.addressList);
		// The listener is called directly, with position passed as both position and id. The row
		// view is the list's child at that index, which matches the position only while the first
		// row is on screen.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
		idle();
	}

	@Test
	public void guestAddsFromTheDrawerIntoTheLocalFileAndSeesItsStores() throws Exception {
		// No login: the address belongs to a guest, so it goes to the local file and not to the
		// server.
		StartActivity start = startOnAnArea().windowFocusChanged(true).get();
		start.findViewById(R.id.b_create_address).performClick();
		idle();
		assertTrue(start.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AddressFragment);
		fill(start, "Torstraße", "12", "10115");
		save(start);
		List<JSONObject> saved = localAddresses(start);
		assertEquals(1, saved.size());
		assertEquals("Torstraße", saved.get(0).getString("street"));
		// 10115 is entered through pickZip, which takes the first suggestion; the test expects
		// that suggestion to be area 101, the area stored with the address.
		assertEquals(101, saved.get(0).getInt("delivery_area_id"));
		// After saving, the start screen goes on to the store search for the new address's area,
		// and the drawer gains its one row.
		assertEquals(UiType.ADDRESS_SEARCH, start.getCurrentNavigationState().uiType);
		assertEquals(101, start.getCurrentNavigationState().area.getAreaDatabaseId());
		ViewGroup drawerRows = (ViewGroup) start.findViewById(R.id.address_list);
		assertEquals(1, drawerRows.getChildCount());
	}

	@Test
	public void formChecksAndAZipCodeThatIsNotTheAreasOne() {
		Account account = newAccount("erna", "geheim1");
		login(account);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginRegisterActivity.class).putExtra(LoginRegisterActivity.KEY_STATE, "EDIT_ADDRESS");
		LoginRegisterActivity activity = open(LoginRegisterActivity.class, intent).get();
		// Saving an empty form shows only the first failed check; each later save moves on to the
		// next check.
		save(activity);
		assertEquals("Bitte wählen Sie eine Anrede aus!", dialogMessage());
		fill(activity, "Torstraße", "a12", null);
		save(activity);
		assertEquals("Die Hausnummer muss mit einer Ziffer beginnen", dialogMessage());
		// a zip code typed but not picked from the suggestions
		type(activity, R.id.zipcode, "10115");
		fill(activity, "Torstraße", "12", null);
		save(activity);
		assertEquals("Bitte wählen Sie eine Postleitzahl aus!", dialogMessage());
		pickZip(activity, "10115");
		// A local number of "030" fails the phone check while everything else passes.
		type(activity, R.id.phone_local_number, "030");
		save(activity);
		assertEquals("Bitte eine korrekte Telefonnummer angeben!", dialogMessage());
		// picked, then changed to the zip code of another area: the server refuses it
		type(activity, R.id.zipcode, "10117");
		type(activity, R.id.phone_local_number, "1234567");
		save(activity);
		// The save button is enabled again once the server's reply has been handled, so this waits
		// for the refusal.
		waitUntil(() -> activity.findViewById(R.id.button_save).isEnabled());
		assertEquals("Die Postleitzahl 10117 gehört nicht zum gewählten Liefergebiet.", dialogMessage());
		// The refusal leaves the account without addresses and the form open for corrections.
		assertTrue(account.addresses.isEmpty());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void loggedInUserAddsFromThePickersFooter() throws Exception {
		Account account = newAccount("fritz", "geheim1");
		login(account);
		AddressActivity activity = picker(101, 102);
		ListView list = (ListView) activity.findViewById(R.id.addressList);
		// With no addresses the footer is the list's only item, at position 0.
		shadowOf(list).performItemClick(0); // the footer: no addresses yet
		idle();
		fill(activity, "Chausseestraße", "3", "10115");
		save(activity);
		// The new row appears only after the server's reply, which is why the test waits here and
		// not right after save.
		waitUntil(() -> rows(activity).size() == 1);
		assertEquals(1, account.addresses.size());
		assertEquals("Chausseestraße", ((Obj) account.addresses.get(0)).str("street"));
		// The row shows street and number, then on a new line the zip code and the city of the
		// picked area.
		assertTrue(rows(activity).get(0), rows(activity).get(0).startsWith("Chausseestraße 3\n10115 Berlin"));
	}

	@Test
	public void welcomeScreenAddsTheFirstAddressAndStartsWithIt() {
		Account account = newAccount("greta", "geheim1");
		login(account);
		ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
		// Item 2 of the welcome screen's choice dialog is the one that creates a delivery address.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // "Lieferadresse erstellen"
		Intent intent = shadowOf(welcome.get()).getNextStartedActivity();
		assertEquals("EDIT_ADDRESS", intent.getStringExtra(LoginRegisterActivity.KEY_STATE));
		LoginRegisterActivity activity = open(LoginRegisterActivity.class, intent).get();
		fill(activity, "Bergmannstraße", "7", "10999");
		// This replaces the area code that fill set, to test the leading plus.
		type(activity, R.id.phone_area_code, "+4930");
		save(activity);
		waitUntil(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The server receives the plus as "00", as stored here.
		assertEquals("004930", ((Obj) account.addresses.get(0)).str("phone_area_code"));
		// Pausing and resuming makes the welcome screen notice the new address and start the start
		// screen with it.
		welcome.pause().resume();
		Intent next = shadowOf(welcome.get()).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Bergmannstraße", ((Address) next.getParcelableExtra(StartActivity.INTENT_EXTRA_ADDRESS)).getStreet());
	}

	@Test
	public void longPressEditsAnAddressOnTheServer() throws Exception {
		Account account = newAccount("hans", "geheim1");
		account.addresses.add(address(7001, "Torstraße", 101));
		login(account);
		AddressActivity activity = picker(101);
		longPress(activity, 0);
		// In this dialog the negative button edits, while the positive one deletes, as a later
		// test shows.
		tapDialog(DialogInterface.BUTTON_NEGATIVE); // "Bearbeiten"
		assertEquals("Torstraße", ((EditText) activity.findViewById(R.id.street)).getText().toString());
		type(activity, R.id.street, "Linienstraße");
		save(activity);
		waitUntil(() -> rows(activity).size() == 1);
		assertTrue(rows(activity).get(0), rows(activity).get(0).startsWith("Linienstraße 5\n10115 Berlin"));
		assertEquals(1, account.addresses.size());
		// The address id is unchanged: saving an edited address updates it on the server instead
		// of adding another.
		assertEquals(7001, ((Obj) account.addresses.get(0)).integer("address_id"));
		assertEquals("Linienstraße", ((Obj) account.addresses.get(0)).str("street"));
	}

	@Test
	public void anOldAddressWithoutAreaAsksToBeEditedAndIsStoredWithTheNewArea() throws Exception {
		// the old file of a former version: a JSON array, "streetno", no delivery area
		try (DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput("addresses", 0))) {
			out.write(("[{\"sex\":1,\"firstname\":\"Otto\",\"lastname\":\"Alt\",\"company\":\"\",\"department\":\"\",\"street\":\"Ackerstraße\","
					+ "\"streetno\":\"9\",\"zipcode\":\"10115\",\"city\":\"Berlin\",\"phone_area_code\":\"030\",\"phone_local_number\":\"555\","
					+ "\"details\":\"\",\"address_id\":4}]").getBytes("UTF-8"));
		}
		// The rebuilt manager reads the old file; the rest of the test expects its address to move
		// into local_addresses.
		restartAddressManager();
		StartActivity start = startOnAnArea().windowFocusChanged(true).get();
		ViewGroup drawerRows = (ViewGroup) start.findViewById(R.id.address_list);
		assertEquals(1, drawerRows.getChildCount());
		// The address has no delivery area, so its drawer row shows the invalid-area message and
		// cannot be opened directly.
		assertEquals(start.getString(R.string.invalid_delivery_area), ((TextView) drawerRows.getChildAt(0).findViewById(R.id.address_msg)).getText());
		drawerRows.getChildAt(0).performClick();
		idle();
		assertEquals(start.getString(R.string.delivery_area_changed), dialogMessage());
		// Accepting the dialog opens the editor.
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(UiType.ADDRESS_EDIT, start.getCurrentNavigationState().uiType);
		AutoCompleteTextView zip = (AutoCompleteTextView) start.findViewById(R.id.zipcode);
		// The zip code is cleared, and its hint asks for a new pick, while other fields such as
		// the house number are kept.
		assertEquals("", zip.getText().toString());
		assertEquals(start.getString(R.string.reselect), zip.getHint());
		assertEquals("9", ((EditText) start.findViewById(R.id.streetno)).getText().toString());
		pickZip(start, "10115");
		save(start);
		List<JSONObject> saved = localAddresses(start);
		assertEquals(1, saved.size());
		// The address keeps its old id, gains the newly picked area, and is stored without any
		// status field; the old file is gone.
		assertEquals(4, saved.get(0).getInt("address_id"));
		assertEquals(101, saved.get(0).getInt("delivery_area_id"));
		assertFalse(saved.get(0).has("delivery_area_status"));
		assertFalse(start.getFileStreamPath("addresses").exists());
		assertEquals(UiType.ADDRESS_SEARCH, start.getCurrentNavigationState().uiType);
	}

	@Test
	public void longPressDeletesAnAddressOnTheServer() throws Exception {
		Account account = newAccount("ida", "geheim1");
		account.addresses.add(address(7001, "Torstraße", 101));
		// The second address is in area 106, outside the picker's restriction, yet it is still
		// listed, as the check after the delete shows.
		account.addresses.add(address(7002, "Oranienstraße", 106));
		login(account);
		AddressActivity activity = picker(101);
		longPress(activity, 0);
		// In this dialog the positive button deletes the address at row 0, the first of the two.
		tapDialog(DialogInterface.BUTTON_POSITIVE); // "Löschen"
		// The toast appears once the server has confirmed the delete.
		waitUntil(() -> "Die ausgewählte Adresse wurde gelöscht".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, rows(activity).size());
		assertTrue(rows(activity).get(0), rows(activity).get(0).startsWith("Oranienstraße"));
		assertEquals(1, account.addresses.size());
		assertEquals(7002, ((Obj) account.addresses.get(0)).integer("address_id"));
	}

	@Test
	public void anAddressInTheDrawerOpensItsStoreList() {
		Account account = newAccount("jana", "geheim1");
		account.addresses.add(address(7001, "Gärtnerplatz", 303));
		login(account);
		StartActivity start = startOnAnArea().windowFocusChanged(true).get();
		ViewGroup drawerRows = (ViewGroup) start.findViewById(R.id.address_list);
		// The drawer fills only after the account's addresses arrive, so the test waits for the
		// row.
		waitUntil(() -> drawerRows.getChildCount() == 1);
		drawerRows.getChildAt(0).performClick();
		idle();
		assertEquals(UiType.ADDRESS_SEARCH, start.getCurrentNavigationState().uiType);
		assertEquals("Gärtnerplatz", start.getCurrentNavigationState().address.getStreet());
		assertEquals(303, start.getCurrentNavigationState().area.getAreaDatabaseId());
		// Clicking an address with a valid area goes straight to that area's store list, with no
		// editor in between.
		assertTrue(start.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DeliveryAreaFragment);
	}

	@Test
	public void onlyAnAddressInTheShopsAreasCanBeChosenForTheCart() throws Exception {
		// The file's addresses are in areas 201 and 101, and only area 101 is among the shop's
		// areas 101, 102 and 105.
		writeLocalAddresses(address(1, "Reeperbahn", 201), address(2, "Torstraße", 101));
		AddressActivity activity = picker(101, 102, 105);
		// The first row is the area-201 address, so its message column is the not-in-area text.
		assertEquals(activity.getString(R.string.address_not_in_area), rows(activity).get(0).split("\\|")[1]);
		ListView list = (ListView) activity.findViewById(R.id.addressList);
		shadowOf(list).performItemClick(0);
		// Continuing with an address outside the shop's areas is refused with a dialog, and the
		// picker stays open.
		activity.findViewById(R.id.button_continue).performClick();
		assertEquals(activity.getString(R.string.shoppingcart_address_required), dialogMessage());
		assertFalse(activity.isFinishing());
		shadowOf(list).performItemClick(1);
		activity.findViewById(R.id.button_continue).performClick();
		// Only the address in area 101 is accepted; the picker finishes and returns it under the
		// extra "address".
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("Torstraße", ((Address) shadowOf(activity).getResultIntent().getParcelableExtra("address")).getStreet());
	}
}
