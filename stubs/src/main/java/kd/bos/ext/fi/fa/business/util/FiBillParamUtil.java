// Stand-in for the host's bill parameter service: reads the key as an integer Java system property.
package kd.bos.ext.fi.fa.business.util;

public class FiBillParamUtil {

    public static Integer getIntegerValue(String cloudId, String appId, String key, Integer defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }
}
