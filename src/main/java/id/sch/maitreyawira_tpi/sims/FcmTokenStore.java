/*
 * Keeps a push token and a registered flag in app-private shared preferences, reached through one
 * shared instance. Saving a different token resets the flag to false, so callers can check
 * isRegistered and call setRegistered(true) once the server has the token.
 */
package id.sch.maitreyawira_tpi.sims;

import android.content.Context;
import android.content.SharedPreferences;

public final class FcmTokenStore {
    private static final String PREFS = "fcm_prefs";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_REGISTERED = "registered";

    public static final FcmTokenStore INSTANCE = new FcmTokenStore();

    private FcmTokenStore() {}

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, null);
    }

    public boolean isRegistered(Context context) {
        return prefs(context).getBoolean(KEY_REGISTERED, false);
    }

    public void saveToken(Context context, String token) {
        SharedPreferences p = prefs(context);
        // If token changed, reset registered flag so server will be updated
        String prev = p.getString(KEY_TOKEN, null);
        SharedPreferences.Editor ed = p.edit().putString(KEY_TOKEN, token);
        // A first save (prev null) counts as a change, and so does saving null over a stored
        // token. Saving the same token leaves the flag as it was.
        if (!java.util.Objects.equals(prev, token)) {
            ed.putBoolean(KEY_REGISTERED, false);
        }
        // The token and the flag reset go in one edit and are written asynchronously.
        ed.apply();
    }

    /**
     * Only the flag is written; the stored token is left untouched.
     */
    public void setRegistered(Context context, boolean value) {
        prefs(context).edit()
                .putBoolean(KEY_REGISTERED, value).apply();
    }

    // Clear registered flag so the FCM token gets registered again.
    public void clearRegistration(Context context) {
        prefs(context).edit()
                .putBoolean(KEY_REGISTERED, false).apply();
    }
}
