package com.telvanex.radio.trinidadandtobago.Utils;

/**
 * One static flag for the whole process; every screen writes it.
 */
public class Constants {

    // True while a screen is bound to RadioPlayerService.
    public static boolean isServiceBound = false;
}
