package com.sun.driveschoolapp;

/**
 * Opened from the register screen; like the launcher, it goes to the school code screen.
 */
public class HomeActivity extends SplashScreen {
}
