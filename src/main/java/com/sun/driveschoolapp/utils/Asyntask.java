/*
 * Makes a new RequestManager for each call and returns sendRequest's result unchanged.
 */
package com.sun.driveschoolapp.utils;

import com.sun.driveschoolapp.RequestManager;

/**
 * Blocking GET for callers already off the main thread.
 */
public class Asyntask {

    /** The body of a GET of url, "" on failure. */
    public String InBackground(String url) {
        return new RequestManager().sendRequest(url);
    }
}
