/*
 * Plain static fields with no locking, zero until first set. The tests write Distance directly.
 */
package com.sun.driveschoolapp;

/**
 * Latest GPS data: the vehicle's distance in km and this device's position.
 */
public class gpsdataElements {
    public static float Distance;
    public static double latitude;
    public static double logitude;
}
