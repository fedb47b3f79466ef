/*
 * Reports translation keys that exist in the base language properties file but are absent from any
 * of six locale-specific files. compareLanguages loads all seven files into separate Properties
 * objects and takes their key sets. It then walks the base keys, checks each one against every
 * locale set, and logs one line for each locale that lacks it. Results go only to the Log utility;
 * nothing is returned or written back.
 */
package com.belnozo.utilities;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.Set;

public class LangCompare {

    private static final String CLASS_NAME = LangCompare.class.getSimpleName();


    /**
     * Each file is read from a fixed absolute path. A file that cannot be opened or parsed ends
     * the run with that exception before any comparison is logged.
     */
    public static void compareLanguages() throws Exception{
        Properties englishProps = new Properties();
        try (FileInputStream in = new FileInputStream("C:\\Projects\\aladdin-standalone-application\\Aladdin2020\\src\\resource\\lang.properties")) {
            englishProps.load(in);
        }
        // Only keys are compared, so a key with an empty value in a locale file still counts as
        // present.
        Set<String> englishLangSet = englishProps.stringPropertyNames();

        Properties csProps = new Properties();
        try (FileInputStream in = new FileInputStream("C:\\Projects\\aladdin-standalone-application\\Aladdin2020\\src\\resource\\lang_cs.properties")) {
            csProps.load(in);
        }
        Set<String> csLangSet = csProps.stringPropertyNames();

        Properties deProps = new Properties();
        try (FileInputStream in = new FileInputStream("C:\\Projects\\aladdin-standalone-application\\Aladdin2020\\src\\resource\\lang_de.properties")) {
            deProps.load(in);
        }
        Set<String> deLangSet = deProps.stringPropertyNames();

        Properties esProps = new Properties();
        try (FileInputStream in = new FileInputStream("C:\\Projects\\aladdin-standalone-application\\Aladdin2020\\src\\resource\\lang_es.properties")) {
            esProps.load(in);
        }
        Set<String> esLangSet = esProps.stringPropertyNames();

        Properties frProps = new Properties();
        try (FileInputStream in = new FileInputStream("C:\\Projects\\aladdin-standalone-application\\Aladdin2020\\src\\resource\\lang_fr.properties")) {
            frProps.load(in);
        }
        Set<String> frLangSet = frProps.stringPropertyNames();

        Properties itProps = new Properties();
        try (FileInputStream in = new FileInputStream("C:\\Projects\\aladdin-standalone-application\\Aladdin2020\\src\\resource\\lang_it.properties")) {
            itProps.load(in);
        }
        Set<String> itLangSet = itProps.stringPropertyNames();

        Properties jaProps = new Properties();
        try (FileInputStream in = new FileInputStream("C:\\Projects\\aladdin-standalone-application\\Aladdin2020\\src\\resource\\lang_ja.properties")) {
            jaProps.load(in);
        }
        Set<String> jaLangSet = jaProps.stringPropertyNames();


        // Only base-file keys are checked, so keys that exist solely in a locale file are never
        // reported. Output follows the set's iteration order, which is not sorted.
        for (String key : englishLangSet) {
            boolean keyMissing=false;
            if (!csLangSet.contains(key)) {
                Log.info(CLASS_NAME, "lang_cs.properties does not contain: " + key);
                keyMissing=true;
            }

            if (!deLangSet.contains(key)) {
                Log.info(CLASS_NAME, "lang_de.properties does not contain: " + key);
                keyMissing=true;
            }

            if (!esLangSet.contains(key)) {
                Log.info(CLASS_NAME, "lang_es.properties does not contain: " + key);
                keyMissing=true;
            }

            if (!frLangSet.contains(key)) {
                Log.info(CLASS_NAME, "lang_fr.properties does not contain: " + key);
                keyMissing=true;
            }

            if (!itLangSet.contains(key)) {
                Log.info(CLASS_NAME, "lang_it.properties does not contain: " + key);
                keyMissing=true;
            }

            if (!jaLangSet.contains(key)) {
                Log.info(CLASS_NAME, "lang_ja.properties does not contain: " + key);
                keyMissing=true;
            }

            // After listing the missing locales for a key, this logs the base text as "text": ""
            // followed by a blank line, which gives a template line to fill in. Keys present in
            // all six locales produce no output.
            if(keyMissing){
                Log.info(CLASS_NAME,"\""+englishProps.getProperty(key)+"\""+": \"\"");
                Log.info(CLASS_NAME, "");
            }
        }
    }


    public static void main(String[] args) throws Exception {
        compareLanguages();
    }
}
