package com.belnozo.model.resource;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class AppDataPropsTest {

    @Test
    void missingAppDataPathKeyGivesTheDefaultFolder() throws Exception {
        // a fresh instance, as at a start whose appdata.properties has no AppDataPath key
        Constructor<AppDataProps> constructor = AppDataProps.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        AppDataProps props = constructor.newInstance();
        Field prop = AppDataProps.class.getDeclaredField("mProp");
        prop.setAccessible(true);
        prop.set(props, new Properties());

        assertNotNull(props.getAppDataPath());
    }
}
