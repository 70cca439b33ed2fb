/*
 * Loads a Properties object either from a file in the user's home directory or from a classpath
 * resource. A name ending in .xml is parsed as XML properties, and any other name as plain
 * key=value text. Classpath lookups use a class loader picked by fallback: the thread context
 * loader first, then the loader of a library class, then the system loader. The stream is closed
 * quietly whether loading succeeds or throws.
 */
package com.nornezo.tool.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ClassUtils;

public class FileUtils {

    private static final String XML_FILE_EXTENSION = ".xml";

    public static final String userHomeDir = System.getProperty("user.home");

    public static Properties loadProperties(String fileName) throws FileNotFoundException,
            InvalidPropertiesFormatException, IOException {
        return loadProperties(fileName, false);
    }

    public static Properties loadProperties(String fileName, boolean fromUserHome) throws
            FileNotFoundException, InvalidPropertiesFormatException, IOException {
        Properties config = new Properties();
        InputStream in = null;
        try {
            if (fromUserHome) {
                in = new FileInputStream(new File(userHomeDir + File.separator + fileName));
            } else {
                in = getDefaultClassLoader().getResourceAsStream(fileName);
                // A missing classpath resource comes back as null rather than an exception, so it
                // is turned into the same FileNotFoundException the home-directory branch raises.
                if (in == null) {
                    throw new FileNotFoundException(fileName);
                }
            }
            // The suffix check is case-sensitive, so "app.XML" is read as plain text.
            if (fileName.endsWith(XML_FILE_EXTENSION)) {
                config.loadFromXML(in);
            } else {
                config.load(in);
            }
        } finally {
            IOUtils.closeQuietly(in);
        }
        return config;
    }

    private static ClassLoader getDefaultClassLoader() {
        ClassLoader cl = null;
        try {
            cl = Thread.currentThread().getContextClassLoader();
        } catch (Throwable e) {
            // not handle it.
        }
        // Null here means the context loader was unset or could not be read.
        if (cl == null) {
            cl = ClassUtils.class.getClassLoader();
            if (cl == null) {
                try {
                    cl = ClassLoader.getSystemClassLoader();
                } catch (Throwable e) {
                    // not handle it.
                }
            }
        }
        return cl;
    }
}
