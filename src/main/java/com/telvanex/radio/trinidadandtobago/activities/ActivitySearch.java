/*
 * MainActivity that reports itself to RadioPlayerService as screen 3.
 */
package com.telvanex.radio.trinidadandtobago.activities;

public class ActivitySearch extends MainActivity {

    @Override
    protected int inwhich() {
        return 3;
    }
}
