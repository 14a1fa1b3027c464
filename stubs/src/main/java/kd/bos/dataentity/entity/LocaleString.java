/*
 * Stand-in for the platform's multi-language text: holds one text, the caption of a form or field
 * from the stand-in metadata, and gives it back as the current locale's value.
 */
package kd.bos.dataentity.entity;

public class LocaleString {
    private final String value;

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
