/*
 * Converts between the runtime ExecutionContext and two transfer forms: the structured
 * ExecutionContextDTO and PropertiesExecutionContextDTO, which is built from property maps. In
 * each direction the user, app and batch parts are handed to their own mappers, and the locale is
 * handled here. The structured form carries the locale as a field. The properties form stores it
 * under the "locale" key of the app configuration map. On the way in, the locale string becomes
 * the context's language through LanguageManager.
 */
package com.telbetix.kokos.sdk.util.mapper;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.dto.ExecutionContextDTO;
import com.telbetix.kokos.sdk.model.dto.PropertiesAppDTO;
import com.telbetix.kokos.sdk.model.dto.PropertiesExecutionContextDTO;
import com.telbetix.kokos.sdk.model.dto.PropertiesKokosUserDTO;
import com.telbetix.kokos.sdk.model.lang.LanguageManager;

public final class ExecutionContextMapper {
    /**
     * One constant for the locale key keeps the write in toPropertiesDTO and the read in the
     * properties fromDTO in step.
     */
    private static final String LOCALE_KEY = "locale";

    private ExecutionContextMapper() {
    }

    /**
     * A null DTO fails with NullPointerException at the first getter.
     */
    public static ExecutionContext fromDTO(ExecutionContextDTO executionContextDTO) {
        ExecutionContext executionContext = new ExecutionContext();
        executionContext.setUser(KokosUserMapper.fromDTO(executionContextDTO.getUser()));
        executionContext.setBatchContext(BatchContextMapper.fromDTO(executionContextDTO.getBatchContext()));
        executionContext.setLanguage(LanguageManager.getInstance().init(executionContextDTO.getLocale()));
        executionContext.setApp(AppMapper.fromDTO(executionContextDTO.getApp()));
        return executionContext;
    }

    public static ExecutionContext fromDTO(PropertiesExecutionContextDTO executionContextDTO) {
        ExecutionContext executionContext = new ExecutionContext();
        executionContext.setUser(
                KokosUserMapper.fromDTO(new PropertiesKokosUserDTO(executionContextDTO.getUserProperties().getAuthProperties(), executionContextDTO.getUserProperties().getAuthAdditionalProperties()))
        );
        executionContext.setApp(
                AppMapper.fromDTO(new PropertiesAppDTO(executionContextDTO.getAppProperties().getAppConfigProperties(), executionContextDTO.getAppProperties().getLibsProperties()))
        );
        executionContext.setBatchContext(BatchContextMapper.fromDTO(executionContextDTO.getBatchProperties()));
        // The cast throws ClassCastException if the stored locale is not a String, and an absent
        // key passes null to init.
        executionContext.setLanguage(LanguageManager.getInstance().init(
                (String) executionContextDTO.getAppProperties().getAppConfigProperties().get(LOCALE_KEY)
        ));
        return executionContext;
    }

    public static ExecutionContextDTO toDTO(ExecutionContext executionContext) {
        ExecutionContextDTO executionContextDTO = new ExecutionContextDTO();
        executionContextDTO.setUser(KokosUserMapper.toDTO(executionContext.getUser()));
        executionContextDTO.setLocale(executionContext.getLocale());
        executionContextDTO.setApp(AppMapper.toDTO(executionContext.getApp()));
        executionContextDTO.setBatchContext(BatchContextMapper.toDTO(executionContext.getBatchContext()));
        return executionContextDTO;
    }

    public static PropertiesExecutionContextDTO toPropertiesDTO(ExecutionContext executionContext) {
        PropertiesExecutionContextDTO executionContextDTO = new PropertiesExecutionContextDTO();
        executionContextDTO.setUserProperties(KokosUserMapper.toPropertiesDTO(executionContext.getUser()));
        executionContextDTO.setAppProperties(AppMapper.toPropertiesDTO(executionContext.getApp()));
        executionContextDTO.setBatchProperties(BatchContextMapper.toPropertiesDTO(executionContext.getBatchContext()));
        // This must run after setAppProperties because it writes into the map that
        // AppMapper.toPropertiesDTO produced, which must be non-null and mutable; any existing
        // locale entry is replaced.
        executionContextDTO.getAppProperties().getAppConfigProperties().put(LOCALE_KEY, executionContext.getLocale());
        return executionContextDTO;
    }

}
