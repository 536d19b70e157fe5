/*
 * Station record passed between screens as a Serializable intent extra; its fields are public and
 * set directly.
 */
package com.telvanex.radio.trinidadandtobago.models;

import java.io.Serializable;

public class Radio implements Serializable {

    public String radio_name;
    public String radio_url;
    public String radio_image;

    public String getRadio_name() {
        return radio_name;
    }

    public String getRadio_image() {
        return radio_image;
    }
}
