/*
 * Keeps the user's addresses in one of two places: in the server profile while a user is logged
 * in, or in a private local file otherwise. Every list, add, edit and delete call is routed to the
 * matching branch. A single instance is built by createInstance with a Context; during
 * construction it migrates entries from an older file format, loads the current file and derives
 * the next free local id. Local operations save the whole list after each change and answer the
 * listener at once. Profile operations send a secure request and answer from its callbacks,
 * refreshing the profile's list after each success. A delivery area list passed to getAddressList
 * is remembered and used to mark addresses as selectable.
 */
package de.alrivel.entity;

import android.content.Context;
import android.util.Log;

import de.alrivel.networking.NetworkManager;
import de.alrivel.networking.NetworkRequest;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public final class AddressManager {
	/**
	 * Current local format: a sequence of writeUTF strings, with one JSON object per address.
	 */
	private static final String FILENAME = "local_addresses";
	/**
	 * Older format: the whole file is a single JSON array written as text. It is read once and
	 * deleted after migration.
	 */
	private static final String FILENAME_OLD = "addresses";

	/* some numbers for feedback cases 
	 * used/returned in listener interfaces */
	/** Everything is OK */
	public static final int OK = 0;
	/** Something happend in AddressManager/internally */
	public static final int INTERNAL = -1;
	/** There was a network problem */
	public static final int NETWORK = -2;
	/** Server responded with an error. Error message is given */
	public static final int SERVER = -3;
	
	/* Some callback listener interfaces */
	
	/**
	 * Callback for create/edit operations on addresses.
	 * Especially needed for edit/add operation on a logged in profile.
	 *
	 */
	public static interface AddressCreateFeedbackListener {
		/**
		 * 
		 * @param code result code. For possible values see `public static final int`s in AddressManager
		 * @param edited Edited Address object
		 * @param details Some details about an error (if given)
		 */
		public void addressCreateFeedback(int code, Address edited, String details);
	}
	
	/**
	 * Callback for implementation of delete feedback behavior
	 *
	 */
	public static interface AddressDeleteFeedbackListener {
		public void addressDeleteFeedback(int code, String details);
	}
	
	
	/**
	 * Next id for a locally added address. It is kept above every id in localAddrs.
	 */
	private int id = 0;
	/**
	 * Backing list for the logged-out case. deleteLocalAddress swaps in a new list, so a reference
	 * handed out earlier no longer sees later changes.
	 */
	private List<Address> localAddrs = new ArrayList<Address>();
	private static AddressManager theInstance = null;
	private Context context = null;	//application context
	/**
	 * Last list passed to getAddressList(ArrayList). create applies it to each new address; null
	 * means no filter.
	 */
	private ArrayList<DeliveryArea> deliveryAreaFilter;
	
	/**
	 * The old file is loaded before the current one, and both append to localAddrs. The loop then
	 * lifts id above every loaded id. Example: migrated ids 2 and 4 with no current file leave id
	 * at 0 after loading, and the loop moves it first to 3 and then to 5.
	 */
	private AddressManager(Context c) {
		if(c == null)
			throw new IllegalStateException(
					"First AddressManager call has to provide Context! Setup correctly.");
		context = c;
		localAddrs = new ArrayList<Address>();
		boolean fromOldFile = loadOldAddresses();
		loadLocalAddresses();
		for(Address a: localAddrs)
			id = a.getAddressId()>=id?a.getAddressId()+1:id;
		// The merged list is written in the current format before the old file is deleted.
		if(fromOldFile) {
			saveLocalAdresses();
			removeOldAddresses();
		}
	}
	
	/**
	 * Passes null, so this works only after createInstance has built the instance with a real
	 * Context.
	 */
	public static AddressManager getInstance() {
		return createInstance(null);
	}
	
	/**
	 * Later calls ignore their Context and return the existing instance. Only the application
	 * context is kept.
	 */
	public static AddressManager createInstance(Context c) {
		if(theInstance == null)
			theInstance = new AddressManager(c.getApplicationContext());
		return theInstance;
	}
	
	/**
	 * When logged in, the list comes from the profile. Otherwise the field localAddrs itself is
	 * returned, so the caller sees later changes made to it.
	 */
	public final List<Address> getAddressList() {
		if(Profile.isLoggedIn())
			return Profile.get().getAddressList();
		else
			return localAddrs;
	}
	/**
	 * Marks each address in place against deliveryareas and remembers that list as the filter for
	 * later create calls.
	 */
	public List<Address> getAddressList(ArrayList<DeliveryArea> deliveryareas) {
		List<Address> addrs = getAddressList();
		setDeliveryAreaFilter(addrs, deliveryareas);
		return addrs;
	}
	private void setDeliveryAreaFilter(List<Address> addrs, ArrayList<DeliveryArea> deliveryareas) {
		Iterator<Address> it = addrs.iterator();
		deliveryAreaFilter = deliveryareas;
		while(it.hasNext()) {
			Address addr = it.next();
			updateSelectableForAddress(deliveryareas, addr);
		}
	}

	/**
	 * A null list makes the address selectable. Otherwise the flag ends true at the first area
	 * whose database id equals the address's delivery area id, and false if none matches. With
	 * areas 3 and 7 and an address in area 7, the flag is set false at 3 and then true at 7. An
	 * empty list leaves the flag unchanged. The delivery area id must be non-null, because
	 * intValue is called on it.
	 */
	protected void updateSelectableForAddress(
			ArrayList<DeliveryArea> deliveryareas, Address addr) {
		if (deliveryareas != null)
			for(DeliveryArea da:deliveryareas) {
				if(addr.getDeliveryAreaId().intValue() == da.getAreaDatabaseId()) {
					addr.setSelectable(true);
					break;
				}
				addr.setSelectable(false);
			}
		else 
			addr.setSelectable(true);
	}
		
	/**
	 * An addressid of -1 marks a new address; any other value edits the address with that id.
	 * Logged-out requests call fb before returning, while logged-in ones report through the
	 * request callbacks. A null from create reports INTERNAL.
	 */
	public void addAddress(final Context c, int sex, String firstname, 
			String lastname, String company, String department,
			String street, String streetnumber, String zipcode, String city,
			String phone_area_code, String phone_local_number, 
			String addressdetails, int addressid, int deliveryareaid, final AddressCreateFeedbackListener fb) {
			final Address newAddr = create(sex, firstname, lastname, company, department,
				street, streetnumber, zipcode, city, phone_area_code, 
				phone_local_number, addressdetails, addressid, deliveryareaid);
		
		if(newAddr != null) {
			if(Profile.isLoggedIn()) {
				if (addressid == -1)
					addProfileAddress(newAddr, fb);
				else 
					editProfileAddress(newAddr, fb);
			}
			else {
				// A new local address gets its id here from id++, which replaces the -1 that
				// create stored.
				if (addressid == -1) {
					//if the adress is new
					newAddr.setAddressId(id++);
					addLocalAddress(newAddr);
					fb.addressCreateFeedback(AddressManager.OK, newAddr, null);
				} else {
					editLocalAddress(newAddr);
					fb.addressCreateFeedback(AddressManager.OK, newAddr, null);
				}
			}
		} else {
			fb.addressCreateFeedback(AddressManager.INTERNAL, null, null);
		}
	}

	public void deleteAddress(Address address,	AddressDeleteFeedbackListener fb) {
		if(Profile.isLoggedIn())
			deleteProfileAddress(address, fb);
		else
			deleteLocalAddress(address, fb);
	}

	/**
	 * Replaces every stored entry with the same address id. set does not change the list's size,
	 * so the for-each loop keeps iterating. The file is saved even when no id matched.
	 */
	private void editLocalAddress(Address addr) {
			for(Address a: localAddrs) {
				if(a.getAddressId() == addr.getAddressId())
					localAddrs.set(localAddrs.indexOf(a), addr);
			}
			saveLocalAdresses();
	}
	
	private void addLocalAddress(Address newAddr) {
		localAddrs.add(newAddr);
		saveLocalAdresses();
	}
	
	
	/**
	 * Reads strings with readUTF until available() reports nothing left, parsing each one as an
	 * address. It leaves id at the largest loaded id plus one, and a missing file is silently
	 * ignored. On a read or parse error, the entries read so far stay and the increment is
	 * skipped; the constructor's loop covers that case.
	 */
	private void loadLocalAddresses() {
		DataInputStream in = null;
		try {
			in = new DataInputStream(context.openFileInput(FILENAME));
			while(in.available()>0) {
				String data = in.readUTF();
				JSONObject jsaddr = new JSONObject(data);
				Address addr = new Address(jsaddr);
				localAddrs.add(addr);
				id=addr.getAddressId()>id?addr.getAddressId():id;
			}
			in.close();
			id++;
		}  catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if(in != null)
				try { in.close(); } catch (IOException e) {}
		}
	}
	
	/**
	 * Joins all lines without separators and parses the result as one JSON array. Returns true
	 * only when the whole file was read and parsed. After a parse failure, entries added before it
	 * stay in localAddrs, but the old file is kept.
	 */
	private boolean loadOldAddresses() {
		boolean worked = false;
		FileInputStream fis = null;
		try {
			String temp = "";
			fis = context.openFileInput(FILENAME_OLD);
			InputStreamReader inputreader = new InputStreamReader(fis);
			BufferedReader buffreader = new BufferedReader(inputreader);
			String line;
			while ((line = buffreader.readLine()) != null) {
				temp += line;
			}
			fis.close();
			inputreader.close();

			JSONArray jsonarray = new JSONArray(temp);
			for (int i = 0; i < jsonarray.length(); i++) {
				Address addr = new Address(jsonarray.getJSONObject(i));
				// Only entries without a delivery area id get status "o" and area id 0. For these
				// entries alone, the street number is also moved from key streetno to street_no.
				if (addr.getDeliveryAreaId() == null) {
			    	addr.setDeliveryAreaStatus("o");
					addr.setDeliveryAreaId(0);
					// Fix wrong Json Key's
					if (addr.getJson().has("streetno")) {
						addr.getJson().put("street_no", addr.getJson().getString("streetno"));
						addr.getJson().remove("streetno");
					}
				}
					
				localAddrs.add(addr);
			}
			worked = true;
		} catch (java.io.FileNotFoundException e) {
			Log.e("PROFILE", "loadOldAddresses: no file found");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if(fis != null)
				try { fis.close(); } catch (IOException e) {}
		}
		return worked;
	
	}
	
	private void removeOldAddresses() {
		context.deleteFile(FILENAME_OLD);
	}
	
	/**
	 * Rewrites the whole file using mode 0 (private, overwriting), with one writeUTF per address
	 * in list order, matching loadLocalAddresses. writeUTF accepts at most 65535 encoded bytes per
	 * string.
	 */
	private void saveLocalAdresses() {
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(context.openFileOutput(FILENAME, 0));
			for(Address a: localAddrs) {
				out.writeUTF(a.toJsonString());
			}
			out.close();
		} catch (IOException e) {
			Log.e("PROFILE", e.getMessage());
		} finally {
			if(out != null)
				try { out.close(); } catch (IOException e) {}
		}

	}
	
	/**
	 * Keeps every entry except the first one whose JSON text matches address, compared via
	 * equals(Address); later duplicates survive. The listener gets OK even when nothing matched.
	 */
	private void deleteLocalAddress(Address address, AddressDeleteFeedbackListener fb) {
		List<Address> newAddr = new ArrayList<Address>();
		boolean wasDeleted = false;
		for(Address a: localAddrs) {
			if(!address.equals(a) || wasDeleted)
				newAddr.add(a);
			else
				wasDeleted = true;
		}
		localAddrs = newAddr;
		saveLocalAdresses();
		fb.addressDeleteFeedback(AddressManager.OK, null);
	}

	/**
	 * Posts the address JSON as the form field data to user/address/add. A missing or zero success
	 * reports SERVER with error.description; 1 refreshes the profile list through updateAddresses
	 * and reports OK with the locally built address; any other value reports INTERNAL. A missing
	 * error object or an unparsable reply also ends in INTERNAL through the JSONException.
	 */
	private void addProfileAddress(final Address newAddr, final AddressCreateFeedbackListener fb) {
		JSONObject addressJson = newAddr.getJson();
		try {
			Log.d("PROFILE", "Address to add: "+addressJson.toString());
			NetworkManager.getInstance().startAsyncNetworkRequest(new NetworkRequest() {
				@Override
				public String getRequestDestination() {
					return "user/address/add";
				}
				
				@Override
				public void plainTextRequestCompleted(String data) {
					Log.d("PROFILE", "Add result: "+data);
					try {
						JSONObject json = new JSONObject(data);
						if (!json.has("success") || json.getInt("success") == 0) {
							fb.addressCreateFeedback(AddressManager.SERVER, null, json.getJSONObject("error").getString("description"));
							Log.d("PROFILE", "Add result SERVER: "+json.getJSONObject("error").getString("description"));
						} else
							if (json.getInt("success") == 1) {
								updateAddresses();
								fb.addressCreateFeedback(AddressManager.OK, newAddr, null);
							} else 
								fb.addressCreateFeedback(AddressManager.INTERNAL, null, null);
					} catch (JSONException e) {
						Log.e("JSON", e.toString());
						fb.addressCreateFeedback(AddressManager.INTERNAL, null, null);
					}
				}
				
				@Override
				public boolean secureConnection() {
					return true;
				}
				
				@Override
				public void requestFailed(Exception e) {
					Log.e("PROFILE", "Add error: "+e.getMessage());
					fb.addressCreateFeedback(AddressManager.NETWORK, null, null);		
				}
				@Override
				public List<NameValuePair> getPayload() {
					ArrayList<NameValuePair> res = new ArrayList<NameValuePair>();
					res.add(new BasicNameValuePair("data", JsonDataObject.asJsonString(addressJson)));	
					return res;
				}
			});
		} catch(Exception e1) {
			// Any exception thrown while starting the request reports INTERNAL.
			Log.e("PROFILE", e1.getMessage());
			fb.addressCreateFeedback(AddressManager.INTERNAL, null, null);
		}
			
	}

	/**
	 * Same flow and result mapping as addProfileAddress, but sent to user/address/modify.
	 */
	private void editProfileAddress(final Address addr, final AddressCreateFeedbackListener fb) {
		JSONObject addressJson = addr.getJson();
		try {
			Log.d("PROFILE", "Address to edit: "+addressJson.toString());
			NetworkManager.getInstance().startAsyncNetworkRequest(new NetworkRequest() {
				@Override
				public String getRequestDestination() {
					return "user/address/modify";
				}
				
				@Override
				public void plainTextRequestCompleted(String data) {
					Log.d("PROFILE", "Edit result: "+data);
					try {
						JSONObject json = new JSONObject(data);
						if (!json.has("success") || json.getInt("success") == 0) {
							fb.addressCreateFeedback(AddressManager.SERVER, null, json.getJSONObject("error").getString("description"));
							Log.d("PROFILE", "Edit result SERVER: "+json.getJSONObject("error").getString("description"));
						} else
							if (json.getInt("success") == 1) {
								updateAddresses();
								fb.addressCreateFeedback(AddressManager.OK, addr, null);
							} else 
								fb.addressCreateFeedback(AddressManager.INTERNAL, null, null);
					} catch (JSONException e) {
						Log.e("JSON", e.toString());
						fb.addressCreateFeedback(AddressManager.INTERNAL, null, null);
					}
				}
				
				@Override
				public boolean secureConnection() {
					return true;
				}
				
				@Override
				public void requestFailed(Exception e) {
					Log.e("PROFILE", "Edit error: "+e.getMessage());
					fb.addressCreateFeedback(AddressManager.NETWORK, null, null);		
				}
				@Override
				public List<NameValuePair> getPayload() {
					ArrayList<NameValuePair> res = new ArrayList<NameValuePair>();
					res.add(new BasicNameValuePair("data", JsonDataObject.asJsonString(addressJson)));	
					return res;
				}
			});
		} catch(Exception e1) {
			Log.e("PROFILE", e1.getMessage());
			fb.addressCreateFeedback(AddressManager.INTERNAL, null, null);
		}
	}
	
	/**
	 * Fetches user/address/list with CachingStrategy.NONE and replaces the profile's list with the
	 * result. A reply whose success is not 1 is ignored, and a missing addresses array sets an
	 * empty list. Failures are only logged; no listener is told.
	 */
	private void updateAddresses() {
		NetworkManager.getInstance().startAsyncNetworkRequest(new NetworkRequest() {
					
					@Override
					public String getRequestDestination() {
						return "user/address/list";
					}

					@Override
					public CachingStrategy cachingStrategy() {
						return CachingStrategy.NONE;
					}
					
					@Override
					public void plainTextRequestCompleted(String data) {
						try {
							JSONObject json = new JSONObject(data);
							if (json.getInt("success") != 1) {
								return;
							}
							
							JsonDataObject jsonHelper = new JsonDataObject(json);
							List<Address> addressList = new ArrayList<Address>();
							JSONArray fav = jsonHelper.getJson().optJSONArray("addresses");
							if (fav != null)
								for (int i = 0; i<fav.length(); i++) {
									addressList.add(new Address(fav.getJSONObject(i)));
								}
							// Hier wird das Profil auch auf dem Smartphone upgedated
							Profile.get().setAddressList(addressList);
						} catch (JSONException e) {
							Log.e("JSON", e.toString());
						}
					}
					
					@Override
					public void requestFailed(Exception e) {
						Log.e("PROFILE", "List error: "+e.getMessage());
					}
				});
	}

	/**
	 * Sends only the id, as the string field address_id. It is captured as a final local for the
	 * payload. Result codes follow the same mapping as addProfileAddress.
	 */
	private void deleteProfileAddress(Address addr, final AddressDeleteFeedbackListener fb) {
		try {
			final int addrId = addr.getAddressId();
			Log.d("PROFILE", "Addresses to delete: "+addr.getAddressId());
			NetworkManager.getInstance().startAsyncNetworkRequest(new NetworkRequest() {
				@Override
				public String getRequestDestination() {
					return "user/address/remove";
				}

				@Override
				public void plainTextRequestCompleted(String data) {
					Log.d("PROFILE", "Delete result: "+data);
					try {
						JSONObject json = new JSONObject(data);
						if (!json.has("success") || json.getInt("success") == 0) {
							fb.addressDeleteFeedback(AddressManager.SERVER, json.getJSONObject("error").getString("description"));
							Log.d("PROFILE", "Delete result SERVER: "+json.getJSONObject("error").getString("description"));
						} else
							if (json.getInt("success") == 1) {
								updateAddresses();
								fb.addressDeleteFeedback(AddressManager.OK, null);
							} else
								fb.addressDeleteFeedback(AddressManager.INTERNAL, null);
					} catch (JSONException e) {
						Log.e("JSON", e.toString());
						fb.addressDeleteFeedback(AddressManager.INTERNAL, null);
					}
				}

				@Override
				public boolean secureConnection() {
					return true;
				}

				@Override
				public List<? extends NameValuePair> getPayload() {
					List<BasicNameValuePair> nvp = new ArrayList<BasicNameValuePair>();
					nvp.add(new BasicNameValuePair("address_id", String.valueOf(addrId)));
					return nvp;
				}

				@Override
				public void requestFailed(Exception e) {
					Log.e("PROFILE", "Delete error: "+e.getMessage());
					fb.addressDeleteFeedback(AddressManager.NETWORK, null);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("PROFILE", ""+e.getMessage());
			fb.addressDeleteFeedback(AddressManager.INTERNAL, null);
		}
		

		
				
	}
	
	/**
	 * address_id is stored as a number, but delivery_area_id as its decimal string, so 12 becomes
	 * "12". The current delivery area filter is applied before returning, and null is returned if
	 * the JSON cannot be built.
	 */
	private Address create(int sex, String firstname, String lastname,
			String company, String department, String street,
			String streetnumber, String zipcode, String city,
			String phone_area_code, String phone_local_number,
			String addressdetails, int addressid, int deliveryareaid) {
		JSONStringer stringer = new JSONStringer();
		Address newadr = null;
		try {
			   stringer.object()
				   .key("sex").value(sex)
				   .key("firstname").value(firstname)
				   .key("lastname").value(lastname)
				   .key("company").value(company)
				   .key("department").value(department)
				   .key("street").value(street)
				   .key("street_no").value(streetnumber)
				   .key("zipcode").value(zipcode)
				   .key("city").value(city)
				   .key("phone_area_code").value(phone_area_code)
				   .key("phone_local_number").value(phone_local_number)
				   .key("details").value(addressdetails)
				   .key("address_id").value(addressid)
				   .key("delivery_area_id").value(String.valueOf(deliveryareaid))
				   .endObject();
			   
				JSONObject jsonObjectRes = new JSONObject(stringer.toString());
				newadr = new Address(jsonObjectRes);
				updateSelectableForAddress(deliveryAreaFilter, newadr);
		} catch (JSONException e) {
			Log.e("JSON", e.getMessage());
		}
		return newadr;
	}
}
