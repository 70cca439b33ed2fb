/*
 * Keeps one process-wide Properties that load fills from classpath files; a file that fails to
 * load is logged and leaves the earlier keys in place. populate copies the keys under a prefix
 * into a bean's fields by reflection, converting the values to int, long or boolean. The getters
 * read single keys with defaults. load must come before populate or the getters, which otherwise
 * see only their defaults.
 */
package com.nornezo.tool.common.util;

import java.lang.reflect.Field;
import java.util.Properties;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Properties loaded from the classpath into one shared set; a later file overrides earlier keys.
 */
public class PropUtil {

    private static final Logger log = LoggerFactory.getLogger(PropUtil.class);

    private static final Properties props = new Properties();

    public static void load(String fileName) {
        try {
            // putAll lets a key loaded later replace the same key from an earlier file.
            props.putAll(FileUtils.loadProperties(fileName));
        } catch (Exception e) {
            log.error("load properties error, file:" + fileName, e);
        }
    }

    /**
     * Sets each field of the bean named by a key under the prefix, e.g. "ping.timeout" into
     * timeout; keys the bean lacks are skipped.
     */
    public static void populate(Object bean, String prefix) {
        for (String key : props.stringPropertyNames()) {
            if (!key.startsWith(prefix)) {
                continue;
            }
            // The rest of the key after the prefix must equal the field name exactly. getField
            // with forceAccess true also finds private and inherited fields.
            Field field = FieldUtils.getField(bean.getClass(), key.substring(prefix.length()), true);
            if (field == null) {
                continue;
            }
            try {
                // Values are trimmed; a non-number for an int or long field throws inside convert,
                // the error is logged and the field keeps its value.
                field.set(bean, convert(field.getType(), props.getProperty(key).trim()));
            } catch (Exception e) {
                log.error("populate error, key:" + key, e);
            }
        }
    }

    /**
     * Any field type other than int, long or boolean (or their wrappers) receives the String
     * itself.
     */
    private static Object convert(Class<?> type, String value) {
        if (type == int.class || type == Integer.class) {
            return Integer.parseInt(value);
        } else if (type == long.class || type == Long.class) {
            return Long.parseLong(value);
        } else if (type == boolean.class || type == Boolean.class) {
            // parseBoolean gives true only for "true" in any case; anything else, "yes" for
            // example, gives false.
            return Boolean.parseBoolean(value);
        }
        return value;
    }

    public static String getString(String name, String defaultValue) {
        return props.getProperty(name, defaultValue);
    }

    public static int getInt(String name, int defaultValue) {
        // NumberUtils returns the default for a missing or unparsable value, for example "12a".
        return NumberUtils.toInt(props.getProperty(name), defaultValue);
    }

    public static long getLong(String name, long defaultValue) {
        return NumberUtils.toLong(props.getProperty(name), defaultValue);
    }
}
