/*
 * Application subclass that exposes itself through a static instance and owns one Volley
 * RequestQueue. The queue is made on first use from the application context, and callers add
 * requests to it, with or without a tag.
 */
package com.app.hello_platinum;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class MyApplicationAcra extends Application {

    /**
     * mInstance is set in onCreate, so getInstance returns null before the application has been
     * created.
     */
    private static MyApplicationAcra mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized MyApplicationAcra getInstance() {
        return mInstance;
    }

    /**
     * The queue is built from the application context, so it holds no activity alive.
     */
    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }
}
