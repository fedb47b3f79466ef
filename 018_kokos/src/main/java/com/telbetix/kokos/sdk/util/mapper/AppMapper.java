package com.telbetix.kokos.sdk.util.mapper;

import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.Registry;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.model.dto.AppDTO;
import com.telbetix.kokos.sdk.model.dto.PropertiesAppDTO;
import com.telbetix.kokos.sdk.model.dto.SourceLibraryDTO;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AppMapper {

    private static final String[] REGISTRY_MAPS = {"handlers", "services", "entities", "aliases", "authorizations", "rpgProgramsAliases"};

    private AppMapper() {
    }

    public static App fromDTO(AppDTO dto) {
        App app = new App();
        app.setDevelop(Boolean.TRUE.equals(dto.getDevelop()));
        if (dto.getRegistry() != null) {
            app.setRegistry(dto.getRegistry());
        }
        if (dto.getLibraries() != null) {
            dto.getLibraries().forEach((name, lib) -> app.getLibraries().put(name, new SourceLibrary(lib.getPath())));
        }
        return app;
    }

    /**
     * The app configuration holds develop, defaultHandler and the registry maps by name; the
     * libraries map names to paths.
     */
    @SuppressWarnings("unchecked")
    public static App fromDTO(PropertiesAppDTO dto) {
        Map<String, Object> config = dto.getAppConfigProperties();
        App app = new App();
        app.setDevelop(Boolean.parseBoolean(String.valueOf(config.get("develop"))));
        Registry registry = app.getRegistry();
        Map<String, Map<String, String>> maps = Map.of("handlers", registry.getHandlers(), "services", registry.getServices(),
                "entities", registry.getEntities(), "aliases", registry.getAliases(),
                "authorizations", registry.getAuthorizations(), "rpgProgramsAliases", registry.getRpgProgramsAliases());
        for (String name : REGISTRY_MAPS) {
            if (config.get(name) instanceof Map<?, ?> m) {
                ((Map<Object, Object>) m).forEach((k, v) -> maps.get(name).put(String.valueOf(k), String.valueOf(v)));
            }
        }
        registry.setDefaultHandler(config.get("defaultHandler") == null ? null : config.get("defaultHandler").toString());
        if (dto.getLibsProperties() != null) {
            dto.getLibsProperties().forEach((name, path) -> app.getLibraries().put(name, new SourceLibrary(String.valueOf(path))));
        }
        return app;
    }

    public static AppDTO toDTO(App app) {
        AppDTO dto = new AppDTO();
        dto.setDevelop(app.getDevelop());
        dto.setRegistry(app.getRegistry());
        Map<String, SourceLibraryDTO> libraries = new LinkedHashMap<>();
        app.getLibraries().forEach((name, lib) -> {
            SourceLibraryDTO libDTO = new SourceLibraryDTO();
            libDTO.setPath(lib.getPath());
            libraries.put(name, libDTO);
        });
        dto.setLibraries(libraries);
        return dto;
    }

    public static PropertiesAppDTO toPropertiesDTO(App app) {
        Map<String, Object> config = new HashMap<>();
        Registry registry = app.getRegistry();
        config.put("develop", app.getDevelop());
        config.put("handlers", new HashMap<>(registry.getHandlers()));
        config.put("services", new HashMap<>(registry.getServices()));
        config.put("entities", new HashMap<>(registry.getEntities()));
        config.put("aliases", new HashMap<>(registry.getAliases()));
        config.put("authorizations", new HashMap<>(registry.getAuthorizations()));
        config.put("rpgProgramsAliases", new HashMap<>(registry.getRpgProgramsAliases()));
        config.put("defaultHandler", registry.getDefaultHandler());
        Map<String, Object> libs = new LinkedHashMap<>();
        app.getLibraries().forEach((name, lib) -> libs.put(name, lib.getPath()));
        return new PropertiesAppDTO(config, libs);
    }
}
