// Stand-in for the host's enabled-language record: its number names a Lang.
package kd.bos.inte.api;

public class EnabledLang {

    private final String number;

    public EnabledLang(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
