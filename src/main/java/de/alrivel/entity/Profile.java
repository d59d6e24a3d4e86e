/*
 * Keeps the signed-in user's profile as one shared static instance and runs all user-related
 * server calls through NetworkManager as anonymous NetworkRequest objects. Login flows
 * loginFromDisk → loginWithHash (user/auth) → getUserData (user/), which parses the user JSON,
 * fills the instance through setData and, through saveLogin, rewrites the stored credentials. A
 * static ProfileState is changed through setProfileState, which notifies state listeners only on a
 * real change; refresh listeners fire after user data loads and on logout. Results reach callers
 * through listener interfaces carrying the OK, INTERNAL, NETWORK, SERVER or NOSAVEDCREDENTIALS
 * codes. Avatar work runs as chained requests: requestUploadImageData → saveImageData, and
 * saveCroppedImageData → requestAvatar → retrieveAvatarImage.
 */
package de.alrivel.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cleverua.android.multipart.FilePart;
import com.cleverua.android.multipart.MultipartEntity;
import com.cleverua.android.multipart.StringPart;

import de.alrivel.android.utils.Base64;
import de.alrivel.android.utils.DataProvider;
import de.alrivel.android.utils.IDataProvider;
import de.alrivel.networking.NetworkManager;
import de.alrivel.networking.NetworkRequest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both constructors are private, so the only instances are the one made by initializeInstance or
 * by getUserData, stored in instancePrototype and reached through get().
 */
public final class Profile {
    public static final String TAG = "PROFILE";

    /**
     * Status codes passed to the feedback listeners: zero for success and negative values for
     * failures. NOSAVEDCREDENTIALS comes only from loginFromDisk, when the credentials file cannot
     * be read.
     */
    public static final int OK = 0,
                INTERNAL = -1,
                NETWORK = -2,
                SERVER = -3,
                NOSAVEDCREDENTIALS = -4;

    /**
     * Called by register with a status code. The message is the server's error object as text for
     * SERVER and null in every other case.
     */
    public interface RegisterFeedbackListener {
        void registerFeedback(int status, String message);
    }

    public interface LoginFeedbackListener {
        void loginFeedback(int status, String message);
    }

    public interface VoucherListListener {
        void listVoucherFeedback(int status, String message);
    }

    /**
     * method may be null; verifyVoucher then uses a fixed endpoint and sends no store. message is
     * null on success and a user-facing text on failure.
     */
    public interface VoucherVerificationListener {
        void onVerificationResult(PaymentMethod method, String code, boolean success, String message);
    }

    /**
     * Shared by the avatar request chain. Each request reports through one of these callbacks,
     * though some response shapes produce no callback at all.
     */
    public interface AvatarListener {
        void onAvatarDownloaded(Bitmap bitmap, String url);
        void onNetworkManagerFailure(String message);
        void onServerUploadResult(boolean failed, String error, Avatar avatar, String path);
        void onImageProcessError(String error);
    }

    public interface ForgotPasswordFeedbackListener {
        void forgotPasswordFeedback(int status, String message);
    }

    /**
     * Only LOGGED_OUT and the two *_COMPLETED states are final outcomes. The *_PENDING states last
     * while a request is in flight.
     */
    public enum ProfileState {
        LOGGED_OUT,
        REGISTER_PENDING,
        REGISTER_COMPLETED,
        LOGIN_PENDING,
        LOGIN_COMPLETED
    }

    /**
     * Called only from setProfileState and only when the old and new states differ.
     */
    public interface ProfileStateListener {
        void onProfileStateChanged(ProfileState oldState, ProfileState newState);
    }

    public interface ProfileRefreshListener {
        void onProfileRefresh();
    }

    /**
     * changeUserProfileSettings calls this only after the server reports success 1, and it does
     * not use the returned boolean.
     */
    public interface UserProfileSettingsListener {
        boolean onSettingsChanged();
    }

    /**
     * Private app file that holds the username and then the password hash as two writeUTF strings.
     * saveLogin writes them and loginFromDisk reads them back in the same order.
     */
    private static final String FILENAME = "profile_credentials";

    /**
     * setData fills all of these on each successful user-data load. They stay null in the empty
     * instance made by initializeInstance.
     */
    private String userId, email, username, passwordHash;
    private List<Address> addressList;
    private List<Rating> ratingList;
    private List<Favorite> favoriteList;
    private List<Voucher> voucherList;
    private List<Discount> discountList;
    private UserProfileSettings userProfileSettings;
    private boolean betatester;
    private SocialConnectData socialConnectData;

    /**
     * Neither setData nor logout touches this; only setCurrentAddress changes it.
     */
    private Address currentAddress = null;

    /**
     * Store id of the last voucher reload that getVoucherList(int) confirmed. It starts at 0, so
     * asking for store 0 returns the cached list without sending a request.
     */
    private int voucherLastStoreRestriction;

    /**
     * Captured in setData. saveLogin, logout and reload use it, so it is null until the first
     * successful load.
     */
    private Context context;

    /**
     * The single shared profile. It is null until loginFromDisk or a successful getUserData
     * creates it.
     */
    private static Profile instancePrototype;
    private static ProfileState state = ProfileState.LOGGED_OUT;

    /**
     * Static HashSets: registering the same listener twice has no extra effect, and notification
     * order is unspecified.
     */
    private static final Set<ProfileStateListener> stateListeners = new HashSet<ProfileStateListener>();
    private static final Set<ProfileRefreshListener> refreshListeners = new HashSet<ProfileRefreshListener>();

    /**
     * Leaves every field null. initializeInstance uses it to give get() a non-null object before
     * any data is loaded.
     */
    private Profile() {}

    /**
     * Delegates to setData, so building a filled instance also writes the credentials file.
     */
    private Profile(Context context, String username, String passwordHash, String email, String userId, List<Address> addressList, List<Rating> ratingList, List<Favorite> favoriteList, List<Voucher> voucherList, List<Discount> discountList
            , UserProfileSettings userProfileSettings, boolean betatester, SocialConnectData socialConnectData) {
        setData(context,username,passwordHash,email,userId,addressList, ratingList, favoriteList, voucherList, discountList, userProfileSettings, betatester, socialConnectData);
    }

    /**
     * Returns the shared instance, which can be null before the first load.
     */
    public synchronized static Profile get() {
        return instancePrototype;
    }

    /**
     * Also counts a LOGIN_PENDING state as logged in when a full data set is already present. For
     * example, during a second loginWithHash with updateState true, the earlier data keeps this
     * true.
     */
    public static boolean isLoggedIn() {
        return state == ProfileState.LOGIN_COMPLETED || (state == ProfileState.LOGIN_PENDING && userDataExists());
    }

    /**
     * Every field that setData fills must be non-null. The empty instance from initializeInstance
     * therefore always fails this check.
     */
    private static boolean userDataExists() {
        return get() != null && get().userId != null && get().email != null && get().username != null && get().passwordHash != null && get().addressList != null && get().ratingList != null && get().favoriteList != null && get().voucherList != null && get().discountList != null
                && get().socialConnectData != null && get().userProfileSettings != null;
    }

    public static ProfileState getState() {
        return state;
    }

    public static void addProfileStateListener(ProfileStateListener psl) {
        stateListeners.add(psl);
    }

    public static void removeProfileStateListener(ProfileStateListener psl) {
        stateListeners.remove(psl);
    }

    /**
     * The new state is stored before listeners run, so a listener that calls getState sees the new
     * value. A repeated state, such as LOGGED_OUT → LOGGED_OUT, is silent.
     */
    private static void setProfileState(ProfileState newState) {
        ProfileState oldState = state;
        state = newState;

        if(oldState != newState)
            for(ProfileStateListener psl : stateListeners) {
                psl.onProfileStateChanged(oldState, newState);
            }
    }

    public static void addProfileRefreshListener(ProfileRefreshListener prl) {
        refreshListeners.add(prl);
    }

    public static void removeProfileRefreshListener(ProfileRefreshListener prl) {
        refreshListeners.remove(prl);
    }

    /**
     * Sends the registration as one JSON string in a "data" field. The outcome goes to
     * registerListener, and the state ends as REGISTER_COMPLETED or LOGGED_OUT.
     */
    public static void register(Context context, final String username, final String email, final String password, final boolean newsletter, final RegisterFeedbackListener registerListener) {
        // Assigned directly, so listeners are not told about REGISTER_PENDING; the later
        // setProfileState call reports it as the old state.
        state = ProfileState.REGISTER_PENDING;
        String asString = null;
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("username", username);
            jObj.put("password", password);
            jObj.put("agb", 1);
            jObj.put("newsletter", newsletter ? 1 : 0);
            jObj.put("email", email);

            // If anything above throws, asString stays null and the method falls through to the
            // LOGGED_OUT branch after INTERNAL has been reported.
            asString = JsonDataObject.asJsonString(jObj);
        } catch(Exception e) {
            registerListener.registerFeedback(INTERNAL, "Es ist ein interner Fehler aufgetreten.");
            Log.e(TAG, "Bad json in Register: "+e.getMessage());
        }

        if(asString != null) {
            final String _json = asString;

            final RegisterFeedbackListener fb = registerListener;
            // The request captures _json and fb, because anonymous classes can read only final
            // locals.
            final NetworkRequest r = new NetworkRequest() {
                @Override
                public String getRequestDestination() {
                    return "user/create";
                }

                @Override
                public List<BasicNameValuePair> getPayload() {
                    // The whole registration travels as a single form field whose value is the
                    // JSON text.
                    return Arrays.asList(new BasicNameValuePair("data", _json));
                }

                @Override
                public void plainTextRequestCompleted(String data) {
                    // This local shadows the static state field. It is handed to setProfileState
                    // once, after the feedback call.
                    ProfileState state;
                    try {
                        final JSONObject jData = new JSONObject(data);

                        // optInt gives 0 when "success" is missing and optString never yields
                        // null, so this branch runs whenever success is 0 or absent. If "error" is
                        // missing or is not an object, getJSONObject throws and the catch reports
                        // INTERNAL.
                        if(jData.optInt("success") == 0 && jData.optString("error") != null) {
                            state = ProfileState.LOGGED_OUT;
                            fb.registerFeedback(SERVER, jData.getJSONObject("error").toString());
                        }
                        else if(jData.getInt("success") == 1) {
                            state = ProfileState.REGISTER_COMPLETED;
                            fb.registerFeedback(OK, null);
                        }
                        else {
                            state = ProfileState.LOGGED_OUT;
                            fb.registerFeedback(INTERNAL, null);
                        }

                    } catch (JSONException e) {
                        Log.e("JSON", e.toString());
                        state = ProfileState.LOGGED_OUT;
                        fb.registerFeedback(INTERNAL, null);
                    }
                    // The feedback listener has already run by this point, so state listeners hear
                    // about the outcome after the caller does.
                    setProfileState(state);
                }

                @Override
                public boolean secureConnection() {
                    return true;
                }

                @Override
                public void requestFailed(Exception reason) {
                    // On failure the state changes before the feedback call, the reverse of the
                    // completed path.
                    setProfileState(ProfileState.LOGGED_OUT);
                    Log.e(TAG, reason.getMessage() != null ? reason.getMessage() : "");
                    fb.registerFeedback(NETWORK, null);
                }
            };

            // Uses createInstance with the context, where every other request in this class uses
            // getInstance.
            NetworkManager.createInstance(context).startAsyncNetworkRequest(r);
        }
        else setProfileState(ProfileState.LOGGED_OUT);
    }

    /**
     * Hashes the password's default-charset bytes with MD5 and Base64-encodes the digest. Returns
     * null if MD5 is unavailable, and a null password throws NullPointerException.
     */
    public static String generatePasswordHash(String password) {
        String enc = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(password.getBytes());
            enc = new String(Base64.encode(bytes, 3));
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage());
        }
        return enc;
    }

    /**
     * First step of login: posts username and hash to user/auth and, unless the reply starts as an
     * error, hands over to getUserData. With updateState false (as reload uses), the profile state
     * is never changed. A storeId above 0 is sent as an extra field.
     */
    public static void loginWithHash(final Context context, final String username, final String passwordHash, final LoginFeedbackListener fb, final int storeId, final boolean updateState) {
        if(updateState)
            setProfileState(ProfileState.LOGIN_PENDING);

        NetworkRequest r = new NetworkRequest() {
            @Override
            public String getRequestDestination() {
                return "user/auth";
            }

            @Override
            public List<? extends NameValuePair> getPayload() {
                List<BasicNameValuePair> nvp = new ArrayList<BasicNameValuePair>();
                nvp.add(new BasicNameValuePair("username", username));
                nvp.add(new BasicNameValuePair("hash", passwordHash));
                // A storeId of 0 or less is left out, so reload() and loginFromDisk send only
                // username and hash.
                if(storeId > 0)
                    nvp.add(new BasicNameValuePair("storeId", String.valueOf(storeId)));
                return nvp;
            }

            @Override
            public void plainTextRequestCompleted(String data) {
                // matches() must cover the whole body, so only a body that starts exactly with
                // {"success":0, and has no line breaks counts as an error. For example,
                // {"success":0,"error":{"description":"x"}} reports SERVER with "x", while
                // {"error":{},"success":0} continues to getUserData.
                if (data.matches("^\\{\"success\":0,.*")) {
                    try {
                        JSONObject j = new JSONObject(data);
                        // A missing error object or description throws JSONException, which is
                        // reported as INTERNAL. Either way, the state drops to LOGGED_OUT
                        // afterwards when updateState is set.
                        String errorDesc = j.getJSONObject("error").getString("description");
                        fb.loginFeedback(SERVER, errorDesc);
                    } catch (JSONException e) {
                        Log.e("JSON", e.toString());
                        fb.loginFeedback(INTERNAL, null);
                    }
                    if(updateState)
                        setProfileState(ProfileState.LOGGED_OUT);

                }
                else {
                    // The auth reply body is not parsed on this path. The same credentials are
                    // passed on so that getUserData can store them through setData.
                    Profile.getUserData(context, username, passwordHash, fb, storeId, updateState);
                }
            }

            @Override
            public boolean secureConnection() {
                return true;
            }

            @Override
            public void requestFailed(Exception reason) {
                if(updateState)
                    setProfileState(ProfileState.LOGGED_OUT);
                Log.e(TAG, reason.getMessage() != null ? reason.getMessage() : "");
                fb.loginFeedback(NETWORK, null);
            }
        };
        NetworkManager.getInstance().startAsyncNetworkRequest(r);
    }

    /**
     * Asks for a password reset for the given email. Any reply that does not start with the error
     * prefix used in loginWithHash counts as OK; the profile state is never touched.
     */
    public static void forgotPassword(final Context context, final String email, final ForgotPasswordFeedbackListener fb) {

        NetworkRequest r = new NetworkRequest() {
            @Override
            public String getRequestDestination() {
                // Uri.encode escapes the email so that characters such as + or & cannot break the
                // query string.
                return "user/reset_password?email="+Uri.encode(email);
            }

            @Override
            public void plainTextRequestCompleted(String data) {
                if (data.matches("^\\{\"success\":0,.*")) {
                    try {
                        JSONObject j = new JSONObject(data);
                        String errorDesc = j.getJSONObject("error").getString("description");
                        fb.forgotPasswordFeedback(SERVER, errorDesc);
                    } catch (JSONException e) {
                        Log.e("JSON", e.toString());
                        fb.forgotPasswordFeedback(INTERNAL, null);
                    }
                }
                else {
                    fb.forgotPasswordFeedback(OK, null);
                }
            }

            @Override
            public void requestFailed(Exception reason) {
                Log.e(TAG, reason.getMessage() != null ? reason.getMessage() : "");
                fb.forgotPasswordFeedback(NETWORK, null);
            }
        };
        NetworkManager.getInstance().startAsyncNetworkRequest(r);
    }

    /**
     * Makes sure get() returns an object, then logs in with the stored credentials unless already
     * logged in. In the already-logged-in case fb is never called.
     */
    public static void loginFromDisk(Context c, LoginFeedbackListener fb) {
        initializeInstance(c);
        if(!isLoggedIn()) {
            String username, passwordHash;
            DataInputStream in = null;
            try {
                in = new DataInputStream(c.openFileInput(FILENAME));
                username = in.readUTF();
                passwordHash = in.readUTF();
            } catch (IOException e) {
                setProfileState(ProfileState.LOGGED_OUT);
                fb.loginFeedback(NOSAVEDCREDENTIALS, null);
                return;
            } finally {
                // The finally block also runs on the early return in the catch, so the stream is
                // closed on both paths.
                if (in != null) {
                    try { in.close(); } catch (IOException e) { Log.e(TAG, String.valueOf(e.getMessage())); }
                }
            }

            // Store id 0 means no storeId field is sent, and updateState true drives the state
            // through LOGIN_PENDING.
            loginWithHash(c, username, passwordHash, fb, 0, true);
        }
    }

    /**
     * Second step of login: fetches user/, builds fresh lists from the JSON, then creates or
     * refreshes the shared instance and reports OK. If parsing fails, the previous instance data
     * is left untouched.
     */
    private static void getUserData(final Context context, final String username, final String passwordHash, final LoginFeedbackListener fb, final int storeId, final boolean updateState) {
        NetworkRequest r = new NetworkRequest() {
            @Override
            public String getRequestDestination() {
                return "user/";
            }

            // Caching is turned off so that every login or reload sees the server's current data.
            @Override
            public CachingStrategy cachingStrategy() {
                return CachingStrategy.NONE;
            }

            @Override
            public void plainTextRequestCompleted(String data) {
                if (data.matches("^\\{\"success\":0,.*")) {
                    String errorDesc = null;
                    try {
                        JSONObject j = new JSONObject(data);
                        errorDesc = j.getJSONObject("error").getString("description");
                        fb.loginFeedback(SERVER, errorDesc);
                    } catch (JSONException e) {
                        Log.e("JSON", e.toString());
                        fb.loginFeedback(INTERNAL, null);
                    }
                    if (updateState)
                        setProfileState(ProfileState.LOGGED_OUT);
                }
                else {
                    // New lists are built for each response and handed to setData. Read-only views
                    // returned earlier keep pointing at the old lists.
                    List<Address> addressList = new ArrayList<Address>();
                    List<Rating> ratingList = new ArrayList<Rating>();
                    List<Favorite> favoriteList = new ArrayList<Favorite>();
                    List<Voucher> voucherList = new ArrayList<Voucher>();
                    List<Discount> discountList = new ArrayList<Discount>();

                    String email;
                    try {
                        JsonDataObject jUserData = new JsonDataObject(new JSONObject(data));

                        String userId = jUserData.getStringFromJson("id");
                        // Any non-zero value marks the user as a betatester, for example 2 as well
                        // as 1.
                        Integer beta = jUserData.getIntegerFromJson("betatester");
                        boolean betatester = false;
                        if (beta != 0) {
                            betatester = true;
                        }

                        JSONObject jSettings = jUserData.getObjectFromJson("settings");
                        UserProfileSettings userProfileSettings = new UserProfileSettings(jSettings);

                        // optJSONArray returns null when the key is missing or is not an array,
                        // and that list then stays empty. A non-object element makes getJSONObject
                        // throw, which fails the whole load with INTERNAL.
                        JSONArray jArray = jUserData.getJson().optJSONArray("addresses");
                        if(jArray != null)
                            for(int i = 0; i < jArray.length(); i++) {
                                addressList.add(new Address(jArray.getJSONObject(i)));
                            }
                        JSONObject jScd = jUserData.getObjectFromJson("social_connect_data");
                        SocialConnectData socialConnectData = new SocialConnectData(jScd);

                        jArray = jUserData.getJson().optJSONArray("ratings");
                        if(jArray != null)
                            for(int i = 0; i < jArray.length(); i++) {
                                ratingList.add(new Rating(jArray.getJSONObject(i)));
                            }

                        jArray = jUserData.getJson().optJSONArray("favorites");
                        if(jArray != null)
                            for(int i = 0; i < jArray.length(); i++) {
                                favoriteList.add(new Favorite(jArray.getJSONObject(i)));
                            }

                        jArray = jUserData.getJson().optJSONArray("vouchers");
                        if(jArray != null)
                            for(int i = 0; i < jArray.length(); i++) {
                                voucherList.add(new Voucher(jArray.getJSONObject(i)));
                            }

                        jArray = jUserData.getJson().optJSONArray("discounts");
                        if(jArray != null) {
                            for (int i = 0; i < jArray.length(); i++) {
                                discountList.add(new Discount(jArray.getJSONObject(i)));
                            }
                            // highest discount first
                            Collections.sort(discountList, new Comparator<Discount>(){
                                @Override
                                public int compare(Discount lhs, Discount rhs) {
                                    return Double.compare(lhs.getDiscountValue().doubleValue(), rhs.getDiscountValue().doubleValue())*-1;
                                }
                            });
                        }

                        // The email is taken from the settings object, not from a top-level field
                        // of the user JSON.
                        email = userProfileSettings.getEmail();

                        // The first load on a login path without loginFromDisk creates the
                        // instance. Later loads overwrite it in place, so callers holding the
                        // result of get() see the new data. Both paths run setData and so rewrite
                        // the credentials file.
                        if (instancePrototype == null)
                            instancePrototype = new Profile(context, username, passwordHash, email, userId, addressList, ratingList, favoriteList, voucherList, discountList
                                , userProfileSettings, betatester, socialConnectData);
                        else
                            instancePrototype.setData(context,username,passwordHash,email,userId,addressList,ratingList,favoriteList,voucherList,discountList, userProfileSettings, betatester, socialConnectData);
                        // The caller is told about success before the state changes and before
                        // refresh listeners run.
                        fb.loginFeedback(OK, null);
                        if (updateState)
                            setProfileState(ProfileState.LOGIN_COMPLETED);

                        // Runs even when updateState is false, so a reload still refreshes every
                        // registered view.
                        for(ProfileRefreshListener prl : refreshListeners) {
                            prl.onProfileRefresh();
                        }
                    } catch (JSONException e) {
                        if (updateState)
                            setProfileState(ProfileState.LOGGED_OUT);
                        Log.e("JSON", e.toString());
                        fb.loginFeedback(INTERNAL, null);
                    }
                }
            }

            @Override
            public boolean secureConnection() {
                return true;
            }

            @Override
            public void requestFailed(Exception reason) {
                if (updateState)
                    setProfileState(ProfileState.LOGGED_OUT);
                Log.e(TAG, reason.getMessage() != null ? reason.getMessage() : "");
                fb.loginFeedback(NETWORK, null);
            }
        };
        NetworkManager.getInstance().startAsyncNetworkRequest(r);
    }

    /**
     * Creates the empty instance only once. Data arrives later through setData from getUserData.
     */
    private static void initializeInstance(final Context context) {
        if (instancePrototype == null) {
            instancePrototype = new Profile();
        }
    }

    /**
     * Replaces every loaded field by reference, with no copies. currentAddress and
     * voucherLastStoreRestriction keep their values.
     */
    private void setData(Context context, String username, String passwordHash, String email, String userId, List<Address> addressList, List<Rating> ratingList, List<Favorite> favoriteList, List<Voucher> voucherList, List<Discount>discountList
        , UserProfileSettings userProfileSettings,boolean betatester, SocialConnectData socialConnectData) {
        this.context = context;
        this.username = username;
        this.passwordHash = passwordHash;
        this.email = email;
        this.userId = userId;
        this.addressList = addressList;
        this.ratingList = ratingList;
        this.favoriteList = favoriteList;
        this.voucherList = voucherList;
        this.discountList = discountList;
        this.userProfileSettings = userProfileSettings;
        this.betatester = betatester;
        this.socialConnectData = socialConnectData;
        // This must run after context, username and passwordHash are assigned, because saveLogin
        // reads all three.
        saveLogin();
    }

    /**
     * Overwrites the credentials file with the username and then the hash; loginFromDisk relies on
     * this order. A write failure is only logged, so the in-memory login still succeeds.
     */
    private void saveLogin() {
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(context.openFileOutput(FILENAME, Context.MODE_PRIVATE));
            out.writeUTF(getUsername());
            out.writeUTF(getPasswordHash());
        } catch (IOException e) {
            Log.e(TAG,e.getMessage());
        } finally {
            if (out != null) {
                try { out.close(); } catch (IOException e) { Log.e(TAG, String.valueOf(e.getMessage())); }
            }
        }
    }

    /**
     * Requires an instance filled by setData, because context and the lists are used directly. The
     * address, discount, rating and voucher lists are cleared in place, so read-only views handed
     * out earlier appear empty; username, hash and the other fields keep their values.
     */
    public void logout() {
        // With the file gone, the next loginFromDisk reports NOSAVEDCREDENTIALS instead of logging
        // in.
        context.deleteFile(FILENAME);
        addressList.clear();
        discountList.clear();
        ratingList.clear();
        voucherList.clear();
        // Drops the session cookies held by NetworkManager, so later requests are sent without the
        // old session.
        NetworkManager.getInstance().clearCookies();
        // State listeners run before refresh listeners, the same order getUserData uses.
        setProfileState(ProfileState.LOGGED_OUT);
        for(ProfileRefreshListener prl : refreshListeners) {
            prl.onProfileRefresh();
        }
    }

    public void reload(LoginFeedbackListener listener) {
        reload(listener, 0);
    }

    /**
     * Logs in again with the stored hash and updateState false. The state never changes, but
     * refresh listeners still fire and the credentials file is rewritten on success.
     */
    public void reload(LoginFeedbackListener listener, int storeId) {
        loginWithHash(context, getUsername(), getPasswordHash(), listener, storeId, false);
    }

    public String getUserId() {
        return userId;
    }

    public String getEmail() { return email; }

    public String getUsername() {
        return username;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    /**
     * Returns a read-only view of the live list, so later in-place changes such as logout's clear
     * show through. When the list is null, an empty list is returned instead.
     */
    public List<Address> getAddressList() {
        return addressList == null ?
                Collections.unmodifiableList(new ArrayList<Address>()) : Collections.unmodifiableList(addressList);
    }

    public void setAddressList(List<Address> l) {
        addressList = l;
    }

    public Address getCurrentAddress () {
        return currentAddress;
    }

    public void setCurrentAddress (Address address) {
        currentAddress = address;
    }

    public void setRatingList(List<Rating> ratings) {
        ratingList = ratings;
    }

    public List<Rating> getRatingList() {
        return ratingList == null ?
                Collections.unmodifiableList(new ArrayList<Rating>()) : Collections.unmodifiableList(ratingList);
    }

    /**
     * Counts ratings on the shared instance from get(), not on this object, that have the age
     * JUST_PERFECT and the state NOT_RATED. For example, three ratings of which only one is
     * JUST_PERFECT and NOT_RATED give 1.
     */
    public int getNumberOfOpenRatings() {
        int number = 0;
        List<Rating> list = get().getRatingList();
        if (list != null) {
            for (Iterator<Rating> i = list.iterator(); i.hasNext();) {
                Rating r = i.next();
                if (r.getAge() == Rating.Age.JUST_PERFECT && r.getState() == Rating.State.NOT_RATED) {
                    number++;
                }
            }
        }
        return number;
    }

    /**
     * Unlike the other list getters, this returns the live, modifiable list and can return null.
     */
    public List<Favorite> getFavoriteList() {
        return favoriteList;
    }

    public void setFavoriteList(List<Favorite> favoriteList) {
        this.favoriteList = favoriteList;
    }

    public List<Voucher> getVoucherList() {
        return voucherList == null ?
                Collections.unmodifiableList(new ArrayList<Voucher>()) : Collections.unmodifiableList(voucherList);
    }

    /**
     * Reloads vouchers when targetStoreId differs from the last confirmed store; otherwise returns
     * the cached list. Only a true value from reloadDone records the new store and returns the
     * reloaded list. A false value or an exception from getData returns null, unlike
     * getVoucherList(), which never returns null.
     */
    public List<Voucher> getVoucherList(int targetStoreId) {
        List<Voucher> ret = null;
        // For example, with the last store at 0, a call with 7 requests voucher/list?store_id=7.
        // Once that succeeds, further calls with 7 send no request.
        if(targetStoreId != voucherLastStoreRestriction) {
            final IDataProvider<Boolean> reloadDone = DataProvider.getInstance().createDataProvider();
            loadVouchers(new VoucherListListener() {
                @Override
                public void listVoucherFeedback(int status, String message) {
                    // Only an OK status counts as a finished reload; SERVER, INTERNAL and NETWORK
                    // all give false.
                    reloadDone.setData(status == Profile.OK);
                }
            }, targetStoreId);

            try {
                if(reloadDone.getData()) {
                    voucherLastStoreRestriction = targetStoreId;
                    ret = voucherList;
                }
            }
            catch(Exception e) {}
        } else {
            ret = voucherList;
        }

        return ret != null ? Collections.unmodifiableList(ret) : null;
    }

    public UserProfileSettings getUserProfileSettings() {
        return userProfileSettings;
    }

    public SocialConnectData getSocialConnectdata() {
        return socialConnectData;
    }

    /**
     * Fetches the voucher list, filtered by store when storeId is not 0. voucherList is replaced
     * only after a successful parse, so any failure keeps the old list.
     */
    public void loadVouchers (final VoucherListListener listener, final int storeId) {
        NetworkRequest r = new NetworkRequest() {
            @Override
            public String getRequestDestination() {
                // A storeId of 0 asks for the unfiltered list, so no store_id parameter is added.
                return storeId == 0 ? "voucher/list" : "voucher/list?store_id="+storeId;
            }

            @Override
            public CachingStrategy cachingStrategy() {
                return CachingStrategy.NONE;
            }

            @Override
            public void plainTextRequestCompleted(String data) {
                // The same whole-body prefix test as in loginWithHash decides whether the reply is
                // an error.
                if (data.matches("^\\{\"success\":0,.*")) {
                    String errorDesc;
                    try {
                        JSONObject j = new JSONObject(data);
                        errorDesc = j.getJSONObject("error").getString("description");
                        listener.listVoucherFeedback(SERVER, errorDesc);
                    } catch (JSONException e) {
                        Log.e("JSON", e.toString());
                        listener.listVoucherFeedback(INTERNAL, null);
                    }
                }
                else {
                    List<Voucher> vouliste = new ArrayList<Voucher>();
                    try {
                        JsonDataObject jd = new JsonDataObject(new JSONObject(data));
                        // This reply keeps the list under "voucher", while the user data in
                        // getUserData uses "vouchers". A missing key yields an empty list.
                        JSONArray jArray = jd.getJson().optJSONArray("voucher");
                        if (jArray != null) {
                            for (int i = 0; i < jArray.length(); i++) {
                                vouliste.add(new Voucher(jArray.getJSONObject(i)));
                            }
                        }
                        voucherList = new ArrayList<Voucher>(vouliste);
                        listener.listVoucherFeedback(OK, null);
                    } catch (JSONException e) {
                        Log.e("JSON", e.toString());
                        listener.listVoucherFeedback(INTERNAL, null);
                    }
                }
            }

            @Override
            public boolean secureConnection() {
                return true;
            }

            @Override
            public void requestFailed(Exception reason) {
                Log.e(TAG, reason.getMessage() != null ? reason.getMessage() : "");
                listener.listVoucherFeedback(NETWORK, null);
            }
        };
        NetworkManager.getInstance().startAsyncNetworkRequest(r);
    }

    /**
     * Unlike getAddressList, this has no fallback for a null list, so it needs data loaded by
     * setData.
     */
    public List<Discount> getDiscountList() {
        return Collections.unmodifiableList(discountList);
    }

    /**
     * Sends a voucher code to the payment method's activation URL together with the shop's store
     * id, or to a fixed endpoint with only the code when method is null. Success reloads the
     * profile and then reports success; every other outcome reports failure with a user-facing
     * message.
     */
    public void verifyVoucher (final PaymentMethod method, final Shop shop, final String code, final VoucherVerificationListener listener) {
        NetworkRequest req = new NetworkRequest () {

            @Override
            public String getRequestDestination () {
                return method != null ? method.getActivationUrl() : "http://shop-service.example/api/2/voucher/add";
            }

            @Override
            public List<? extends NameValuePair> getPayload () {
                // The code is upper-cased with the German locale, so "abc12" is sent as "ABC12".
                // shop is read only when method is non-null.
                return method != null ? 
                        Arrays.asList(new BasicNameValuePair("voucher", code.toUpperCase(Locale.GERMAN)), new BasicNameValuePair("store", shop.getStoreId().toString())) :
                        Arrays.asList(new BasicNameValuePair("voucher", code.toUpperCase(Locale.GERMAN)));
            }

            @Override
            public boolean secureConnection () {
                return true;
            }

            @Override
            public void plainTextRequestCompleted (String data) {
                JSONObject obj = null;
                
                if(data != null && data.length() > 0) {
                    try {
                        obj = new JSONObject(data);
                        
                        if(obj.optInt("success", 0) == 1) {
                            // The result is reported only after the reload finishes, and it is
                            // reported as success whatever status the reload returned.
                            // reload(listener) uses store 0 and leaves the profile state
                            // unchanged.
                            Profile.this.reload(new LoginFeedbackListener() {
                                @Override
                                public void loginFeedback (int status, String message) {
                                    listener.onVerificationResult(method, code, true, null);
                                }
                            });
                        } else {
                            // The message is chosen in this order: the first entry of "errors" if
                            // that array is present and non-empty, else error.description, else
                            // this fixed text.
                            String description = "Dieser Gutschein-Code konnte nicht überprüft werden.";
                            if (obj.has("errors")) {
                                JSONArray errors = obj.getJSONArray("errors");
                                if (errors != null && errors.length() > 0) {
                                    description = errors.getString(0);
                                }
                            } else if (obj.has("error")) {
                                description = obj.getJSONObject("error").optString("description", description);
                            }
                            listener.onVerificationResult(method, code, false, description);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A parse error, including one thrown after obj was built (for example,
                        // "errors" that is not an array), resets obj. The fixed retry message
                        // below is then sent.
                        obj = null;
                    }
                }
                // Also reached for a null or empty body, because obj is never assigned then.
                if(obj == null)
                    listener.onVerificationResult(method, code, false, "Die Antwort vom Server konnte nicht überprüft werden. Bitte versuchen Sie es erneut.");
            }
            
            @Override
            public void requestFailed (Exception reason) {
                listener.onVerificationResult(method, code, false, "Der Gutschein konnte nicht überprüft werden. Bitte überprüfen Sie Ihre Internetverbindung und versuchen Sie es erneut.");
            }
        };
        NetworkManager.getInstance().startAsyncNetworkRequest(req);
    }
    /**
     * Posts the settings object's JSON text as a "data" field to user/settings. listener runs only
     * when the reply has success 1; a failed reply, a parse error or a network failure produces no
     * callback.
     */
    public void changeUserProfileSettings(final ImageButton button, final UserProfileSettingsListener listener, final JSONObject obj) {
        NetworkRequest req = new NetworkRequest () {

            @Override
            public String getRequestDestination () {
                return "user/settings";
            }

            @Override
            public void plainTextRequestCompleted (String data) {
                JSONObject ob = null;

                if(data != null && data.length() > 0) {
                    try {
                        ob = new JSONObject(data);

                        if(ob.optInt("success", 0) == 1) {
                                listener.onSettingsChanged();
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();

                    }
                }
            }
                @Override
                public void requestFailed (Exception reason) {

                }

            @Override
            public List<? extends NameValuePair> getPayload () {
                List<BasicNameValuePair> nvp = new ArrayList<BasicNameValuePair>();
                nvp.add(new BasicNameValuePair("data",obj.toString()));
                System.out.println("Change"+obj.toString());
                return nvp;
            }
        };
        NetworkManager.getInstance().startAsyncNetworkRequest(req);
    }


    /**
     * First step of an avatar upload: asks the server for upload parameters and, on success 1,
     * passes the resulting Avatar to saveImageData together with the file. A reply with success 0
     * and no "error" key, or an empty body, gets no callback.
     */
    public void requestUploadImageData(final File file, final AvatarListener listener) {

        NetworkRequest request = new NetworkRequest() {
            @Override
            public String getRequestDestination() {
                return "user/upload/begin?type=avatar";
            }

            @Override
            public CachingStrategy cachingStrategy() {
                return CachingStrategy.NONE;
            }

            @Override
            public void plainTextRequestCompleted(String data) {
                Log.d(TAG, "GET requestUploadImageData: "+data);
                if(data != null && data.length() > 0) {
                    try {
                        JSONObject obj = new JSONObject(data);
                        if(obj.optInt("success", 0) == 1) {
                            final Avatar av = new Avatar(obj.getJSONObject("data"));
                            saveImageData(file, av, listener);
                        }
                        else {
                            if(obj.has("error")) {
                                String description = "Pic not uploaded";
                                description = obj.getJSONObject("error").optString("description", description);
                                listener.onServerUploadResult(true, description, null, null);
                            }
                        }
                    }
                    catch(JSONException e) {
                        e.printStackTrace();
                        // A parse failure is reported as a failed upload with a generic text, and
                        // no Avatar or path is given.
                        listener.onServerUploadResult(true, "Pic not uploaded", null, null);
                    }
                }
            }

            @Override
            public void requestFailed(Exception reason) {
                listener.onNetworkManagerFailure(reason.getMessage());
                reason.printStackTrace();
            }


        };
        NetworkManager.getInstance().startAsyncNetworkRequest(request);
    }

    /**
     * Uploads the image file as a multipart POST with the action and signature from the Avatar of
     * the previous step. On success it reports the server's new Avatar and the file's absolute
     * path. A parse error produces no callback.
     */
    public void saveImageData(final File file,final Avatar avatar, final AvatarListener listener) {

        NetworkRequest request = new NetworkRequest() {
            @Override
            public String getRequestDestination() {
                return "https://avatar.shop-service.example/cgi-bin/upload_json.cgi";
            }


            @Override
            public List<? extends NameValuePair> getPayload() {

                List<BasicNameValuePair> nvp = new ArrayList<BasicNameValuePair>();
                nvp.add(new BasicNameValuePair("action",avatar.getAction()));
                nvp.add(new BasicNameValuePair("signature",avatar.getSignature()));
                return nvp;
            }

            // Builds the multipart body itself: the file goes in a part named "filename" with an
            // image/png content type. The same fields come from getPayload, so the form fields and
            // the multipart parts stay identical.
            @Override
            public HttpEntity getCustomEntity(final HttpRequestBase request) {
                final MultipartEntity entity = new MultipartEntity();
                entity.addPart(new FilePart("filename", file, file.getName(), "image/png"));

                for (NameValuePair nvp : this.getPayload()) {
                    entity.addPart(new StringPart(nvp.getName(), nvp.getValue()));
                }

                return entity;
            }

            @Override
            public void plainTextRequestCompleted(String data) {
                Log.d(TAG, "POST saveImageData: "+data);

                if(data != null && data.length() > 0) {
                    try {
                        final JSONObject obj = new JSONObject(data);
                        if (obj.optInt("success", 0) == 1) {

                            Avatar av = new Avatar(obj.getJSONObject("data"));
                            listener.onServerUploadResult(false, null, av, file.getAbsolutePath());

                        } else {
                            // The failure message is chosen in this order: the first "errors"
                            // entry, then error.description, then this default.
                            String description = "Pic not uploaded";
                            if (obj.has("errors")) {
                                JSONArray errors = obj.getJSONArray("errors");
                                if (errors != null && errors.length() > 0) {
                                    description = errors.getString(0);
                                }
                            } else if (obj.has("error")) {
                                description = obj.getJSONObject("error").optString("description", description);
                            }
                            listener.onServerUploadResult(true, description, null, null);
                        }
                    }catch(JSONException e) {
                        e.printStackTrace();

                    }
                }
            }

            @Override
            public void requestFailed(Exception reason) {
                listener.onNetworkManagerFailure(reason.getMessage());
                reason.printStackTrace();
            }


        };
        NetworkManager.getInstance().startAsyncNetworkRequest(request);
    }

    /**
     * Asks the server to crop an uploaded image identified by signature. On success, the finish
     * step runs through requestAvatar. An error reply with an "error" key goes to
     * onImageProcessError; other failures, apart from network errors, produce no callback.
     */
    public void saveCroppedImageData(final int width,final int height,final int x, final int y, final String signature, final AvatarListener listener) {
        NetworkRequest request = new NetworkRequest() {
            @Override
            public String getRequestDestination() {
                return "https://avatar.shop-service.example/cgi-bin/upload_json.cgi";
            }

            @Override
            public List<? extends NameValuePair> getPayload() {
                List<BasicNameValuePair> nvp = new ArrayList<BasicNameValuePair>();
                nvp.add(new BasicNameValuePair("action","cropimage"));
                nvp.add(new BasicNameValuePair("signature",signature));
                Log.d(TAG, "cropdata: " + width+"x"+height+"+"+x+"+"+y);
                // The crop is sent as WxH+X+Y; for example, width 200, height 150, x 10 and y 20
                // give "200x150+10+20".
                nvp.add(new BasicNameValuePair("cropdata",width+"x"+height+"+"+x+"+"+y));
                return nvp;
            }

            @Override
            public void plainTextRequestCompleted(String data) {
                Log.d(TAG, "GET crop: "+data);
                if(data != null && data.length() > 0) {
                    try {
                        JSONObject obj = new JSONObject(data);
                        if(obj.optInt("success", 0) == 1) {
                            Avatar av = new Avatar(obj.getJSONObject("data"));
                            final String realPath = av.getPath();
                            // Only slashes are escaped for the query string, so "/a/b.png" becomes
                            // "%2Fa%2Fb.png" and other characters pass through unchanged. The
                            // unescaped path is kept for the image download.
                            final String path = realPath.replaceAll("/", "%2F");
                            final String pathSig = av.getPathsig();
                            final String imageUrl = "https://shop-service.example/api/2/user/upload/finish?type=avatar&sig="+pathSig+"&path="+path;
                            // The finish request carries the path signature and the escaped path;
                            // realPath is what retrieveAvatarImage later fetches.
                            requestAvatar(imageUrl, realPath, listener);
                        }
                        else {
                            String description = "";
                            if(obj.has("error")) {
                                description = obj.getJSONObject("error").optString("description", description);
                                listener.onImageProcessError(description);
                            }
                        }
                    }
                    catch(JSONException e) {
                        e.printStackTrace();

                    }
                }
            }

            @Override
            public void requestFailed(Exception reason) {
                listener.onNetworkManagerFailure(reason.getMessage());
                reason.printStackTrace();
            }

        };
        NetworkManager.getInstance().startAsyncNetworkRequest(request);
    }

    /**
     * Works in two modes. With an imageUrl, it completes an upload and, when the nested result
     * reports success "1", downloads the image at path. With a null imageUrl, it loads user/index
     * and downloads the user's current social-connect image, or reports (null, null) when there is
     * none.
     */
    public void requestAvatar(final String imageUrl, final String path, final AvatarListener listener) {
        NetworkRequest request = new NetworkRequest() {
            @Override
            public String getRequestDestination() {
                return imageUrl != null ? imageUrl : "user/index";
            }

            @Override
            public CachingStrategy cachingStrategy() {
                return CachingStrategy.NONE;
            }


            @Override
            public void plainTextRequestCompleted(String data) {

                if (imageUrl != null) {
                    if(data != null && data.length() > 0) {
                        try {
                            JSONObject obj = new JSONObject(data);
                            if(obj.optInt("success", 0) == 1) {
                                // The outcome is read from a nested object whose success value is
                                // compared as the string "1". Any other value ends the chain with
                                // no callback.
                                Avatar av = new Avatar(obj.getJSONObject("pizza_de"));
                                if(av.getSuccess().equals("1"))
                                    retrieveAvatarImage(path,listener);
                            }
                            else {
                                String description = "Pic not uploaded";
                                if(obj.has("errors")) {
                                    JSONArray errors = obj.getJSONArray("errors");
                                    if(errors != null && errors.length() > 0) {
                                        description = errors.getString(0);
                                    }
                                }
                                else if(obj.has("error")) {
                                    description = obj.getJSONObject("error").optString("description", description);
                                    System.out.println(description);
                                }
                                listener.onServerUploadResult(true, description, null, null);
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                else {
                    if(data != null && data.length() > 0) {
                        try {
                            JSONObject obj = new JSONObject(data);
                            if(obj.optInt("success", 0) == 1) {

                                SocialConnectData scd = new SocialConnectData(obj.getJSONObject("social_connect_data"));
                                String uiu = scd.getUsedImageUri();
                                // The URI is read a second time for the call below. A null URI is
                                // reported as a download with neither a bitmap nor a URL.
                                if(uiu != null) {
                                    retrieveAvatarImage(scd.getUsedImageUri(), listener);
                                }
                                else{
                                    listener.onAvatarDownloaded(null,null);
                                }
                            }
                        }
                        catch(JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void requestFailed(Exception reason) {
                listener.onNetworkManagerFailure(reason.getMessage());
                reason.printStackTrace();

            }
        };
        NetworkManager.getInstance().startAsyncNetworkRequest(request);
    }

    /**
     * Downloads the image bytes and decodes them into a Bitmap for the listener. url is appended
     * directly to a fixed host, so it is expected to be a path that begins with a slash.
     */
    private void retrieveAvatarImage(final String url, final AvatarListener listener) {
        NetworkRequest request = new NetworkRequest() {
            @Override
            public ResponseTypeFormat getResponseTypeFormat() {
                // A BINARY response routes the body to binaryRequestCompleted as raw bytes, not as
                // text.
                return ResponseTypeFormat.BINARY;
            }

            @Override
            public String getRequestDestination() {
                return "http://shop-service.example"+url;
            }

            @Override
            public void binaryRequestCompleted(byte[] data) {
                // BitmapFactory.decodeByteArray returns null when the bytes are not a decodable
                // image, so the listener can receive a null bitmap together with the URL.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                listener.onAvatarDownloaded(bitmap, url);
            }

            @Override
            public void requestFailed(Exception reason) {
                listener.onNetworkManagerFailure(reason.getMessage());
                reason.printStackTrace();
            }
        };
        NetworkManager.getInstance().startAsyncNetworkRequest(request);
    }


    /**
     * Reflects the betatester flag from the last user-data load, which is set whenever the server
     * value is non-zero.
     */
    public boolean isBetaUser() {
        return betatester;
    }



    public void loadUserProfileIcon(ImageView userProfileImage) {
    }
}
