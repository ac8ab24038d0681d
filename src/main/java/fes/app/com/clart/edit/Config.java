/*
 * Holds the server address that the registration screen posts to, and the connectivity check the
 * screens run before they go online.
 */
package fes.app.com.clart.edit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Config {

    /**
     * The organisation list of the registration screen: posted username and password, it answers
     * {"responseType":"1","text":"[{\"id\":…,\"name\":…}]"}.
     */
    public static String live_get_ngo_list = "https://apps.ngo-portal.example/clart/api/get-ngo-list";

    /**
     * This only checks that a network link is up, not that the servers answer.
     */
    public static boolean isNetworkAvailable(Context context) {
        // getActiveNetworkInfo gives null when there is no default network, so the null test has
        // to come first. A link that is still connecting counts as unavailable.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
