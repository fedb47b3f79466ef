/*
 * Rebuilt (missing from the tree) from its callers (ImageCapturePage fills a select with name as
 * text and value as option value; Configuration.imageIlluminationList): an illumination setting for image capture.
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
