/*
 * An illumination setting for image capture (Configuration.imageIlluminationList). ImageCapturePage
 * fills a select with name as text and value as option value.
 */
package com.belnozo.model.data.configuration;

import java.io.Serializable;

public class ImageIllumination implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    public String value;

    public ImageIllumination(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
