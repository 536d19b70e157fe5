/*
 * MainActivity that reports itself to RadioPlayerService as screen 2.
 */
package com.telvanex.radio.trinidadandtobago.activities;

public class ActivityCategoryDetails extends MainActivity {

    @Override
    protected int inwhich() {
        return 2;
    }
}
