// Stand-in for the host's language enum; the current language is the bound request context's.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US;

    public static Lang get() {
        RequestContext context = RequestContext.get();
        return context != null ? context.getLang() : zh_CN;
    }

    public String getLangTag() {
        return name().replace('_', '-');
    }
}
