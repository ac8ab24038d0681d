/*
 * Keeps one Volley RequestQueue per application context and hands requests to it, so all screens
 * share one queue.
 */
package fes.app.com.clart.edit;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue. Responses are delivered on the main thread.
 */
public class VolleySingleton {
    private static VolleySingleton instance;
    private final Context context;
    private final RequestQueue requestQueue;

    private VolleySingleton(Context context) {
        this.context = context;
        requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * Synchronized so two threads can't each build a queue. The application context is kept rather
     * than an activity's, so the queue doesn't hold on to a finished screen.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        Context application = context.getApplicationContext();
        // a new application instance gets a queue of its own
        if (instance == null || instance.context != application) {
            instance = new VolleySingleton(application);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
