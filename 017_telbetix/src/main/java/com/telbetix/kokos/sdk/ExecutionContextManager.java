/*
 * Builds a runnable ExecutionContext from either DTO form: both public overloads map their DTO and
 * share one private pipeline that attaches datasources, session variables and the service caller.
 * Exceptions from any step propagate to the caller.
 */
package com.telbetix.kokos.sdk;

import com.telbetix.kokos.sdk.caller.IServiceCaller;
import com.telbetix.kokos.sdk.configuration.DataSourceConfigurationManager;
import com.telbetix.kokos.sdk.dao.SessionDAO;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.VariableContext;
import com.telbetix.kokos.sdk.model.datasource.DataSource;
import com.telbetix.kokos.sdk.model.datasource.DocumentDatabaseDataSource;
import com.telbetix.kokos.sdk.model.datasource.KeyValueDatabaseDataSource;
import com.telbetix.kokos.sdk.model.datasource.RelationalDatabaseDataSource;
import com.telbetix.kokos.sdk.model.dto.ExecutionContextDTO;
import com.telbetix.kokos.sdk.model.dto.PropertiesExecutionContextDTO;
import com.telbetix.kokos.sdk.util.mapper.ExecutionContextMapper;

import java.util.HashMap;
import java.util.Map;

public class ExecutionContextManager {

    public static ExecutionContext createContext(ExecutionContextDTO dto, IServiceCaller serviceCaller) throws Exception{
        return createContext(ExecutionContextMapper.fromDTO(dto), serviceCaller);
    }

    public static ExecutionContext createContext(PropertiesExecutionContextDTO dto, IServiceCaller serviceCaller) throws Exception{
        return createContext(ExecutionContextMapper.fromDTO(dto), serviceCaller);
    }

    /**
     * Order matters: datasources are loaded for the app libraries and user first, session
     * variables are read next, and only then are variables substituted into the loaded
     * datasources.
     */
    private static ExecutionContext createContext(ExecutionContext context, IServiceCaller serviceCaller) throws Exception{
        context.getApp().setDataSources(DataSourceConfigurationManager.loadAtRuntime(context.getApp().getLibraries(), context.getUser()));

        VariableContext variableContext = new VariableContext();
        // Variables come from the session of the context's user; they are kept on the context as
        // well as used for the substitution below.
        variableContext.setVariables(new SessionDAO(context.getUser().getSessionId()).readVariables());
        context.setVariableContext(variableContext);

        context.getApp().setDataSources(DataSourceConfigurationManager.replaceVariablesInDatasources(context.getApp().getDataSources(), variableContext.getVariables()));

        // putAll runs after substitution, so the three standard datasources are added unmodified
        // and replace any loaded datasource that shares one of their ids.
        Map<String, DataSource> defaultDatasources = getDataSourceMap();
        context.getApp().getDataSources().putAll(defaultDatasources);

        context.setServiceCaller(serviceCaller);
        return context;
    }


    /**
     * Builds a fresh map of the standard relational, document and key-value datasources, each
     * keyed by its own id.
     */
    private static Map<String, DataSource> getDataSourceMap(){
        Map<String, DataSource> defaultDatasources = new HashMap<>();
        RelationalDatabaseDataSource relationalDbDs = DataSourceConfigurationManager.getStandardRelationalDBDataSource();
        DocumentDatabaseDataSource documentDbDs = DataSourceConfigurationManager.getStandardDocumentDBDataSource();
        KeyValueDatabaseDataSource keyValueDbDs = DataSourceConfigurationManager.getStandardKeyValueDBDataSource();
        defaultDatasources.put(relationalDbDs.getId(), relationalDbDs);
        defaultDatasources.put(documentDbDs.getId(), documentDbDs);
        defaultDatasources.put(keyValueDbDs.getId(), keyValueDbDs);
        return defaultDatasources;
    }
}
