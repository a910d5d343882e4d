package pelvidor.dropbox;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxWebAuth;

import java.util.prefs.Preferences;

import org.apache.commons.lang.StringUtils;

/**
 * The link with a Dropbox account: the OAuth code flow and the access token. The app key and
 * secret are the settings pelvidor.dropbox.key and pelvidor.dropbox.secret; the token is kept in
 * the user's preferences, where the next start finds it.
 */
public class DropboxUtil {

    /**
     * There is one preferences node for the package, so every instance shares the same kept token.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(DropboxUtil.class);
    private static final String TOKEN = "dropbox_token";

    private DbxWebAuth webAuth = null;
    private String token = null;

    private DbxWebAuth getWebAuth() {
        if (webAuth == null) {
            // The key and secret are read once, at first use. Missing settings give an empty key
            // and secret.
            DbxAppInfo appInfo = new DbxAppInfo(System.getProperty("pelvidor.dropbox.key", ""), System.getProperty("pelvidor.dropbox.secret", ""));
            webAuth = new DbxWebAuth(new DbxRequestConfig("pelvidor"), appInfo);
        }
        return webAuth;
    }

    /** Starts the activation: the address where the user authorises the app and gets the code. */
    public String attiva() {
        // With no redirect, the user copies the code from the page by hand and passes it to
        // conferma.
        return getWebAuth().authorize(DbxWebAuth.newRequestBuilder().withNoRedirect().build());
    }

    /** Finishes the activation with the code the user was given, and keeps the token. */
    public boolean conferma(String code) throws DbxException {
        // A refused code throws before anything is kept; otherwise the result is always true.
        token = getWebAuth().finishFromCode(code).getAccessToken();
        PREFS.put(TOKEN, token);
        return true;
    }

    public boolean isValidToken() {
        // This reads the preferences again, so a token kept by another instance counts. A blank
        // token counts as none.
        return StringUtils.isNotBlank(getAuthToken(true));
    }

    /** The kept token; rileggi reads it again from the preferences. */
    public String getAuthToken(boolean rileggi) {
        if (rileggi || token == null) {
            token = PREFS.get(TOKEN, null);
        }
        return token;
    }
}
