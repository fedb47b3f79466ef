package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An object reference: type (t), parameter (p) and code (k).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TelbetixDataObj {

    private String t = "";
    private String p = "";
    private String k = "";

    public TelbetixDataObj() {
    }

    public TelbetixDataObj(String t, String p, String k) {
        this.t = t;
        this.p = p;
        this.k = k;
    }

    public String getT() {
        return t;
    }

    public void setT(String t) {
        this.t = t;
    }

    public String getP() {
        return p;
    }

    public void setP(String p) {
        this.p = p;
    }

    public String getK() {
        return k;
    }

    public void setK(String k) {
        this.k = k;
    }

    /** True when type, parameter and code are all blank. */
    @JsonIgnore
    public boolean isEmpty() {
        return (t == null || t.isBlank()) && (p == null || p.isBlank()) && (k == null || k.isBlank());
    }

    @Override
    public String toString() {
        return (t == null ? "" : t) + ";" + (p == null ? "" : p) + ";" + (k == null ? "" : k);
    }
}
