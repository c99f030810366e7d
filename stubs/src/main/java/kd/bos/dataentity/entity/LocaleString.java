// Stand-in for the host's multi-language text: one value in the current language.
package kd.bos.dataentity.entity;

public class LocaleString {

    private final String value;

    public LocaleString() {
        this(null);
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
