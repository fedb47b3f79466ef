package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FunObjectDTO {

    private String t = "";
    private String p = "";
    private String k = "";

    public FunObjectDTO() {
    }

    public FunObjectDTO(String t, String p, String k) {
        this.t = t;
        this.p = p;
        this.k = k;
    }

    public String getT() { return t; }
    public void setT(String t) { this.t = t; }
    public String getP() { return p; }
    public void setP(String p) { this.p = p; }
    public String getK() { return k; }
    public void setK(String k) { this.k = k; }
}
