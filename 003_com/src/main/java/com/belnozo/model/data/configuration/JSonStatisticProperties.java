/*
 * The descriptions of the statistic and identification properties a scanner reports, for
 * TelemetryUtils. The list is read from the front end's data folder,
 * <appdata>/datalogic-aladdin/assets/data/statisticProperties.json, an array of objects {"code":
 * "i", "id": "S", "description": "Serial number"} (code "i" marks the properties of the
 * identification answer). When that file is missing, resource/statisticProperties.json on the class
 * path is read instead.
 */
package com.belnozo.model.data.configuration;

import com.belnozo.model.resource.AppDataProps;
import com.belnozo.utilities.TextUtils;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/** Statistic property descriptions. */
public final class JSonStatisticProperties {
    /** Name of the file in the front end's assets/data folder. */
    public static final String FILE_NAME = "statisticProperties.json";

    /** The loaded list; empty until loadPropertiesInfo succeeds. */
    public static List<StatisticProperties> statisticProperties = new ArrayList<>();

    private JSonStatisticProperties() {
    }

    /** One property: answer code, property id and description. */
    public static class StatisticProperties {
        public String code;
        public String id;
        public String description;

        public StatisticProperties(String code, String id, String description) {
            this.code = code;
            this.id = id;
            this.description = description;
        }
    }

    /** Loads the list (replacing the current one); an unreadable file throws. */
    public static synchronized void loadPropertiesInfo() throws Exception {
        File f = new File(AppDataProps.get().getAppDataPath()
                + TextUtils.addSeparator("/datalogic-aladdin/assets/data/" + FILE_NAME));
        Object json;
        if (f.isFile()) {
            try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
                json = new JSONParser().parse(r);
            }
        } else {
            InputStream in = JSonStatisticProperties.class.getClassLoader().getResourceAsStream("resource/" + FILE_NAME);
            if (in == null) {
                throw new java.io.FileNotFoundException(f.getPath());
            }
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                json = new JSONParser().parse(r);
            }
        }
        List<StatisticProperties> list = new ArrayList<>();
        for (Object o : (JSONArray) json) {
            JSONObject j = (JSONObject) o;
            list.add(new StatisticProperties(str(j.get("code")), str(j.get("id")), str(j.get("description"))));
        }
        statisticProperties = list;
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }
}
