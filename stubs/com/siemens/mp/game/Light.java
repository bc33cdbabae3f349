package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's backlight (com.siemens.mp.game.Light), a device
 * that a desktop does not have. It is not the maker's code and is kept out of the
 * MIDlet jar: a real phone brings its own. It prints the light's new state.
 */
public class Light {
    public static void setLightOn() {
        System.out.println("Light: backlight on");
    }

    /**
     * Only prints this line, where the Siemens class switches the display light off.
     */
    public static void setLightOff() {
        System.out.println("Light: backlight off");
    }
}
