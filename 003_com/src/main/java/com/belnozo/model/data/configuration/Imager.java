/*
 * An imager (camera) the device can capture with (Configuration.imagerList). ImageCapturePage fills
 * a select with name as text and value as option value.
 */
package com.belnozo.model.data.configuration;

import java.io.Serializable;

public class Imager implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    public String value;

    public Imager(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
