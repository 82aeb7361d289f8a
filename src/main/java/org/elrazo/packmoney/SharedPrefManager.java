/*
 * Keeps the logged-in user's profile in the private "elrazo" SharedPreferences file and gives the
 * app one shared instance to read and write it. userLogin writes the User's fields under fixed
 * keys. getUser rebuilds a User from those keys, using -1 or null for missing values. isLoggedIn
 * treats a stored email as an active session, and logout clears the file and starts MainActivity.
 * Every method reaches the file through the context captured on the first getInstance call.
 */
package org.elrazo.packmoney;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class SharedPrefManager {
    private static final String SHARED_PREF_NAME = "elrazo";
    private static final String KEY_UID = "uid";
    private static final String KEY_UNAME = "uname";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_BYEAR = "byear";
    private static final String KEY_BMONTH = "bmonth";
    private static final String KEY_BDAY = "bday";
    private static final String KEY_UMAIL = "umail";
    private static final String KEY_UPHONE = "uphone";
    private static final String KEY_PASS = "upass";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_CITY = "city";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_PROFESSION = "profession";
    private static final String KEY_PROFILE = "profile";
    private static final String KEY_CODE = "code";
    private static final String KEY_USERV = "userv";

    /**
     * Created on the first getInstance call and never reset, so it lasts for the life of the
     * process.
     */
    private static SharedPrefManager mInstance;
    /**
     * Static and assigned once, by the first getInstance call; contexts passed on later calls are
     * ignored.
     */
    private static Context mCtx;

    private SharedPrefManager(Context context) {
        mCtx = context;
    }

    /**
     * synchronized so that two threads calling at the same moment cannot both see null and create
     * two instances.
     */
    public static synchronized SharedPrefManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SharedPrefManager(context);
        }
        return mInstance;
    }

    public void userLogin(User user) {
        SharedPreferences sharedPref = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The uid is stored as an int; every other field is stored as a string.
        editor.putInt(KEY_UID, user.getuId());
        editor.putString(KEY_UNAME, user.getuName());
        editor.putString(KEY_UMAIL, user.getuMail());
        editor.putString(KEY_UPHONE, user.getuPhone());
        editor.putString(KEY_GENDER, user.getuGender());
        editor.putString(KEY_BYEAR, user.getuYear());
        editor.putString(KEY_BMONTH, user.getuMonth());
        editor.putString(KEY_BDAY, user.getuDay());
        editor.putString(KEY_ADDRESS, user.getuAddress());
        editor.putString(KEY_CITY, user.getuCity());
        editor.putString(KEY_COUNTRY, user.getuCountry());
        editor.putString(KEY_PROFESSION, user.getuProfession());
        editor.putString(KEY_PROFILE, user.getuProfile());
        editor.putString(KEY_CODE, user.getuCode());
        editor.putString(KEY_USERV, user.getuServ());
        // apply writes to disk asynchronously but updates the in-memory values at once, so
        // isLoggedIn returns true right after this call.
        editor.apply();
    }

    public boolean isLoggedIn() {
        SharedPreferences sharedPref = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // The session depends only on the email key. A User whose email is null leaves the key
        // absent, because putString with null removes it, so that user counts as logged out.
        return sharedPref.getString(KEY_UMAIL, null) != null;
    }

    public User getUser() {
        SharedPreferences sharedPref = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // The argument order follows User's constructor, the same order the fragments use when
        // parsing the server reply. A missing uid comes back as -1 and missing strings as null.
        return new User(
                sharedPref.getInt(KEY_UID, -1),
                sharedPref.getString(KEY_UNAME, null),
                sharedPref.getString(KEY_GENDER, null),
                sharedPref.getString(KEY_BYEAR, null),
                sharedPref.getString(KEY_BMONTH, null),
                sharedPref.getString(KEY_BDAY, null),
                sharedPref.getString(KEY_UMAIL, null),
                sharedPref.getString(KEY_UPHONE, null),
                sharedPref.getString(KEY_PASS, null),
                sharedPref.getString(KEY_ADDRESS, null),
                sharedPref.getString(KEY_CITY, null),
                sharedPref.getString(KEY_COUNTRY, null),
                sharedPref.getString(KEY_PROFESSION, null),
                sharedPref.getString(KEY_CODE, null),
                sharedPref.getString(KEY_PROFILE, null),
                sharedPref.getString(KEY_USERV, null)
        );
    }

    public void logout() {
        SharedPreferences sharedPref = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // clear removes every key in the file, not only the ones userLogin writes.
        editor.clear();
        editor.apply();
        // After this, isLoggedIn returns false, so the profile fragments show their forms again.
        mCtx.startActivity(new Intent(mCtx, MainActivity.class));
    }
}
