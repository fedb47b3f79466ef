/*
 * Collects named data source definitions from each library's data_source_definition.yaml and adds
 * three standard data sources built from environment variables or local defaults. loadAtRuntime
 * reads the files from the lowest-priority library up to the highest, so later maps overwrite
 * earlier ones. Each file's text has its runtime variables resolved before Jackson parses it.
 * adjustDataSourceAttributes then fills derived fields from each URI: the JDBC driver and query
 * properties for relational sources, and host, port, credentials and database for key-value
 * sources. The standard sources go through the same adjustment.
 */
package com.telbetix.kokos.sdk.configuration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.model.datasource.DataSource;
import com.telbetix.kokos.sdk.model.datasource.DataSourceType;
import com.telbetix.kokos.sdk.model.datasource.DocumentDatabaseDataSource;
import com.telbetix.kokos.sdk.model.datasource.KeyValueDatabaseDataSource;
import com.telbetix.kokos.sdk.model.datasource.RelationalDatabaseDataSource;
import com.telbetix.kokos.sdk.util.DataSourceDeserializer;
import com.telbetix.kokos.sdk.variable.VariableManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class centralizes the management of Data Source Definition configurations, read from the
 * YAML definition files of the library configurations and completed with the standard data sources.
 * */
public class DataSourceConfigurationManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataSourceConfigurationManager.class);
    public static final String DATA_SOURCE_DEFINITION_FILENAME = "data_source_definition.yaml";
    public static final String DATA_RELATIONAL_DB_DATASOURCE_ID = "_data_relational_db";
    public static final String DATA_DOCUMENT_DB_DATASOURCE_ID = "_data_document_db";
    public static final String DATA_KEY_VALUE_DB_DATASOURCE_ID = "_data_keyvalue_db";

    /**
     * Loads Data Source Definition configurations from the specified library source paths.
     *
     * @param librarySourcePaths An ordered map of library names to their corresponding paths and configuration objects. The order determines the precedence of the Data Source Definition files found in each library, with the first library in the map having the highest priority.
     * @return A map of Data Source configurations identified by their definition names. This map aggregates definitions found across all provided library source paths.
     */
    public static Map<String, DataSource> load(LinkedHashMap<String, SourceLibrary> librarySourcePaths) throws Exception {
        // Delegates with a null user, so the variable resolution receives no current user.
        return loadAtRuntime(librarySourcePaths, null);
    }
    /**
     * The map keys from the YAML become the data source IDs. Example: if libraries A (first) and B
     * both define "sales", B is read first and A's entry overwrites it, so A wins.
     */
    public static Map<String, DataSource> loadAtRuntime(LinkedHashMap<String, SourceLibrary> librarySourcePaths, KokosUser currentUser) throws Exception {
        Map<String, DataSource> dataSources = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        // Lets definitions carry keys the DataSource classes do not declare without failing the
        // parse.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,false);
        SimpleModule module = new SimpleModule();
        // Jackson builds every DataSource value through DataSourceDeserializer instead of default
        // bean binding.
        module.addDeserializer(DataSource.class, new DataSourceDeserializer());
        mapper.registerModule(module);
        if(!librarySourcePaths.isEmpty()) {
            List<SourceLibrary> reversedList = new ArrayList<>(librarySourcePaths.values());
            // Reversed so the first library in the map is applied last and its putAll overwrites
            // the same IDs from lower-priority libraries.
            Collections.reverse(reversedList);
            for (SourceLibrary lib : reversedList) {
                Path dataSourcePath = lib.getPath().resolve(DATA_SOURCE_DEFINITION_FILENAME);
                // A library without the file is skipped without any message.
                if (Files.exists(dataSourcePath)) {
                    try {
                        String content = Files.readString(dataSourcePath, StandardCharsets.UTF_8);
                        // Substitution runs on the raw text before parsing, so variables can
                        // appear anywhere in the YAML.
                        String contentEvaluated = VariableManager.resolveRuntimeVariables(content ,currentUser);
                        Map<String, DataSource> map = mapper.readValue(contentEvaluated, new TypeReference<Map<String, DataSource>>() {
                        });
                        // Each entry is adjusted with its map key as ID before merging, so
                        // overwritten entries have also been adjusted.
                        map.forEach(DataSourceConfigurationManager::adjustDataSourceAttributes);
                        dataSources.putAll(map);
                    } catch (Exception e) {
                        // Any read, substitution, parse or adjustment failure aborts the whole
                        // load, wrapped with the offending path.
                        throw new Exception("Error during reading data source mapping located into: " + dataSourcePath, e);
                    }
                }
            }
        }
        // standard data source always defined
        // the standard data source defined by overrided file (data_source_definition.yaml)
        // keeps the same id of standard data source
        Map<String, DataSource> defaultDatasources = getDataSourceMap();
        // Applied last, so a library entry that uses one of the three standard IDs is replaced by
        // the standard definition.
        dataSources.putAll(defaultDatasources);
        return dataSources;
    }

    /**
     * Builds the three standard sources anew on each call, so the environment variables are read
     * at each load.
     */
    private static Map<String, DataSource> getDataSourceMap() {
        Map<String, DataSource> defaultDatasources = new HashMap<>();
        RelationalDatabaseDataSource relationalDbDs = getStandardRelationalDBDataSource();
        DocumentDatabaseDataSource documentDbDs = getStandardDocumentDBDataSource();
        KeyValueDatabaseDataSource keyValueDbDs = getStandardKeyValueDBDataSource();
        defaultDatasources.put(relationalDbDs.getId(), relationalDbDs);
        defaultDatasources.put(documentDbDs.getId(), documentDbDs);
        defaultDatasources.put(keyValueDbDs.getId(), keyValueDbDs);
        return defaultDatasources;
    }

    /**
     * Document sources only get their ID here. Relational sources get extra properties merged into
     * the URI query and a driver chosen from the scheme. Key-value sources get fields taken from
     * the URI. A malformed URI only logs a warning and leaves the fields as they were.
     */
    protected static void adjustDataSourceAttributes(String dsId, DataSource ds) {
        ds.setId(dsId);

        if(ds.getType().equals(DataSourceType.RELATIONAL_DATABASE)) {
            try {
                URI uri = new URI(ds.asRelationalDatabase().getUri());

                if(ds.asRelationalDatabase().getProperties() != null && !ds.asRelationalDatabase().getProperties().isEmpty()) {
                    Map<String, String> params = uri.getQuery() != null ? parseQuery(uri.getQuery()) : new HashMap<>();
                    params.putAll(ds.asRelationalDatabase().getProperties());
                    String query = createQuery(params);
                    // The seven-argument URI constructor quotes characters that are not legal in a
                    // URI, so raw property values are escaped here.
                    uri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), uri.getPath(), query, uri.getFragment());
                    ds.asRelationalDatabase().setUri(uri.toString());
                }

                // Uses the possibly rebuilt URI, so its scheme and query already include the
                // merged properties.
                RelationalDatabaseDataSource.JDBCDriver driver = RelationalDatabaseDataSource.JDBCDriver.getDriverClassName(uri.getScheme());
                if (driver == null) {
                    LOGGER.warn("Driver not found for {} for data source {}", uri.getScheme(), ds.getDescription());
                } else {
                    ds.asRelationalDatabase().setDriver(driver.driverClassName);
                    // Only for PostgreSQL without an explicit username. Example:
                    // "...?user=app&password=pw" sets username "app" and password "pw". A missing
                    // key yields null.
                    if (driver.equals(RelationalDatabaseDataSource.JDBCDriver.postgresql) && ds.asRelationalDatabase().getUsername() == null && uri.getQuery() != null) {
                        Map<String, String> prop = parseQuery(uri.getQuery());
                        ds.asRelationalDatabase().setUsername(prop.get("user"));
                        ds.asRelationalDatabase().setPassword(prop.get("password"));
                    }
                }

            } catch (URISyntaxException e) {
                LOGGER.warn("wrong uri syntax for relational database data source:  {}", ds.getDescription());
            }
        }

        if(ds.getType().equals(DataSourceType.KEY_VALUE_DATABASE) && ds.asKeyValueDatabase().getUri() != null && !ds.asKeyValueDatabase().getUri().isBlank()) {

            try {
                URI uri = new URI(ds.asKeyValueDatabase().getUri());

                // Each field is set only when the URI supplies it, so values set earlier (such as
                // the standard database "0") survive when the URI omits them.
                if(uri.getHost() != null && !uri.getHost().isBlank()) {
                    ds.asKeyValueDatabase().setHost(uri.getHost());
                }

                // URI.getPort returns -1 when no port is given, so only real ports are stored, as
                // strings.
                if(uri.getPort() > 0) {
                    ds.asKeyValueDatabase().setPort(Integer.toString(uri.getPort()));
                }

                if(uri.getUserInfo() != null && !uri.getUserInfo().isBlank()) {
                    Map.Entry<String, String> credentials = parseUserInfo(uri.getUserInfo());
                    if(credentials.getKey() != null && !credentials.getKey().isBlank()) {
                        ds.asKeyValueDatabase().setUser(credentials.getKey());
                    }
                    if(credentials.getValue() != null && !credentials.getValue().isBlank()) {
                        ds.asKeyValueDatabase().setPassword(credentials.getValue());
                    }
                }

                if(uri.getPath() != null && !uri.getPath().isBlank() && !uri.getPath().equals("/")) {
                    ds.asKeyValueDatabase().setDatabase(uri.getPath().substring(1)) ;
                }

            } catch (URISyntaxException e) {
                LOGGER.warn("wrong uri syntax for key value database data source:  {}", ds.getDescription());
            }
        }

    }

    /**
     * Splits on '&' and then on the first '=' only. Example: "a=1&b&c=x=y" gives {a=1, c=x=y}.
     * Pairs without '=' are dropped, duplicate keys keep the last value, and nothing is
     * URL-decoded.
     */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> properties = new HashMap<>();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                String key = keyValue[0];
                String value = keyValue[1];
                properties.put(key, value);
            }
        }
        return properties;
    }

    /**
     * Joins entries as key=value with '&' in the map's iteration order, without encoding. An empty
     * map gives an empty string.
     */
    private static String createQuery(Map<String, String> params) {
        StringBuilder queryString = new StringBuilder();
        boolean firstParam = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if (!firstParam) {
                queryString.append("&");
            }

            queryString.append(key);
            queryString.append("=");
            queryString.append(value);

            firstParam = false;
        }
        return queryString.toString();
    }

    /**
     * Splits at the first colon: "u:p:q" gives user "u" and password "p:q". Without a colon both
     * parts are null, so a user name given alone is not stored.
     */
    private static Map.Entry<String, String> parseUserInfo(String userInfo) {
        if (userInfo != null && userInfo.contains(":")) {
            String[] parts = userInfo.split(":", 2);
            return new AbstractMap.SimpleEntry<>(parts[0], parts[1]);
        } else {
            return new AbstractMap.SimpleEntry<>(null, null);
        }
    }

    /**
     * Calls resolveVariables on each data source with the given variables and returns the map that
     * was passed in.
     */
    public static Map<String, DataSource> replaceVariablesInDatasources(Map<String, DataSource> dataSources, Map<String, String> variables) {
        Map<String, DataSource> replacedDataSources = new HashMap<>(dataSources);

        replacedDataSources
                .forEach((id, ds) -> {
                    ds.resolveVariables(variables);
                });

        return dataSources;
    }

    public static RelationalDatabaseDataSource getStandardRelationalDBDataSource() {
        RelationalDatabaseDataSource relationalDatabaseDataSource = new RelationalDatabaseDataSource();
        relationalDatabaseDataSource.setId(DATA_RELATIONAL_DB_DATASOURCE_ID);
        relationalDatabaseDataSource.setDescription("Data standard relational database (Postgres)");
        // An unset environment variable falls back to a local PostgreSQL URI. Its scheme
        // "postgresql" drives the driver lookup in adjustDataSourceAttributes.
        relationalDatabaseDataSource.setUri(Optional.ofNullable(System.getenv("DATA_RELATIONAL_DB_DATASOURCE_URI"))
                .orElse("postgresql://localhost:5432/postgres"));
        // Driver and other attributes are set in the adjustDataSourceAttributes method
        adjustDataSourceAttributes(relationalDatabaseDataSource.getId(), relationalDatabaseDataSource);
        return relationalDatabaseDataSource;
    }

    public static DocumentDatabaseDataSource getStandardDocumentDBDataSource() {
        DocumentDatabaseDataSource documentDatabaseDataSource = new DocumentDatabaseDataSource();
        documentDatabaseDataSource.setId(DATA_DOCUMENT_DB_DATASOURCE_ID);
        documentDatabaseDataSource.setDescription("Data standard document database");
        documentDatabaseDataSource.setUri(Optional.ofNullable(System.getenv("DATA_DOCUMENT_DB_DATASOURCE_URI"))
                .orElse("mongodb://localhost:27017"));
        // A fixed database name, which adjustDataSourceAttributes does not change for document
        // sources.
        documentDatabaseDataSource.setDatabase("data_shared");
        // Other attributes are set in the adjustDataSourceAttributes method
        adjustDataSourceAttributes(documentDatabaseDataSource.getId(), documentDatabaseDataSource);
        return documentDatabaseDataSource;
    }

    public static KeyValueDatabaseDataSource getStandardKeyValueDBDataSource() {
        KeyValueDatabaseDataSource keyValueDatabaseDataSource = new KeyValueDatabaseDataSource();
        keyValueDatabaseDataSource.setId(DATA_KEY_VALUE_DB_DATASOURCE_ID);
        keyValueDatabaseDataSource.setDescription("Data standard key value database");
        keyValueDatabaseDataSource.setUri(Optional.ofNullable(System.getenv("DATA_KEY_VALUE_DB_DATASOURCE_URI"))
                .orElse("redis://localhost:6379"));
        // Default database, replaced only when the URI has a path beyond "/". The default URI has
        // none, so "0" stays.
        keyValueDatabaseDataSource.setDatabase("0");
        // Other attributes are set in the adjustDataSourceAttributes method
        adjustDataSourceAttributes(keyValueDatabaseDataSource.getId(), keyValueDatabaseDataSource);
        return keyValueDatabaseDataSource;
    }


}
