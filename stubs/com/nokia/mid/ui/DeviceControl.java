/*
 * Does nothing, unlike Nokia's, which stops the vibra motor.
 */
package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl: the vibra motor is a device, so stopping it does
 * nothing here.
 */
public class DeviceControl {
    public static void stopVibra() {
    }
}
