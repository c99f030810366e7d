// Stand-in for the host's configuration centre: reads the key as a Java system property.
package kd.bos.util;

public class ConfigurationUtil {

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
