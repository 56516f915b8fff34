/*
 * Stores one token in private shared preferences. setToken checks the format, writes or clears the
 * token and notifies listeners. The static getToken reads it back and returns null when none is
 * stored. Both methods use the same preferences file and key.
 */
package space.lorvovo.schluessel.token;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.regex.Pattern;

import space.lorvovo.schluessel.shared.AbstractChangeNotifyingService;

public final class TokenService extends AbstractChangeNotifyingService {
    /**
     * Exactly 78 lowercase letters or digits. A 77-character token, or one with any uppercase
     * letter, fails.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("^[a-z0-9]{78}$");

    private static final String TOKEN_PREFERENCE = "TOKEN PREFERENCE";

    private static TokenService instance;

    private TokenService() {
    }

    public static TokenService getInstance() {
        if (null == instance) {
            instance = new TokenService();
        }

        return instance;
    }

    public static String getToken(final Context context) {
        final SharedPreferences sharedPreferences
                = context.getSharedPreferences("token_settings", Context.MODE_PRIVATE);

        return sharedPreferences.getString(TOKEN_PREFERENCE, null);
    }

    public final void setToken(final Context context, final String token) {
        boolean clear = null == token || token.isEmpty();
        // Null or empty skips the check and clears the token; listeners are notified after a clear
        // as well as after a save.
        if (!clear && !TOKEN_PATTERN.matcher(token).matches()) {
            throw new TokenError(TokenError.Type.WRONG_FORMAT);
        }

        final SharedPreferences sharedPreferences = context.getSharedPreferences("token_settings", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(TOKEN_PREFERENCE, clear ? null : token).apply();

        notifyListeners();
    }
}
