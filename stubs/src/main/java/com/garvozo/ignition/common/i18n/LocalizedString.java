// Stand-in for the host platform: a display string, either a translation key or raw text.
package com.garvozo.ignition.common.i18n;

public final class LocalizedString {

    private final String text;

    private LocalizedString(String text) {
        this.text = text;
    }

    public static LocalizedString createRaw(String text) {
        return new LocalizedString(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
