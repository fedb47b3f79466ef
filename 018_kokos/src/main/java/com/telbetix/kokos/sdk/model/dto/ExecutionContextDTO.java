/*
 * Gives the execution context a Jackson-mapped JSON form, carrying only user, app, locale and
 * batchContext. Unknown JSON properties are skipped when reading, and null fields are left out
 * when writing.
 */
package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExecutionContextDTO {

    /**
     * The field initializers act as defaults. A JSON document that omits a key still yields
     * non-null objects and locale "en". An explicit JSON null replaces the default, and that field
     * is then dropped from output by NON_NULL.
     */
    @JsonProperty(value = "user")
    private KokosUserDTO user = new KokosUserDTO();

    @JsonProperty(value = "app")
    private AppDTO app = new AppDTO();

    @JsonProperty(value = "locale")
    private String locale = "en";

    @JsonProperty(value = "batchContext")
    private BatchContextDTO batchContext = new BatchContextDTO();

    public ExecutionContextDTO() {
    }

    public KokosUserDTO getUser() {
        return user;
    }

    public void setUser(KokosUserDTO user) {
        this.user = user;
    }

    public AppDTO getApp() {
        return app;
    }

    public void setApp(AppDTO app) {
        this.app = app;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public BatchContextDTO getBatchContext() {
        return batchContext;
    }

    public void setBatchContext(BatchContextDTO batchContext) {
        this.batchContext = batchContext;
    }
}
