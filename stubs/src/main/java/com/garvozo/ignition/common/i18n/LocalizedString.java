// Stand-in for the host platform: a display string, either a translation key or raw text.
package com.garvozo.ignition.common.i18n;

public final class LocalizedString {

    private final String text;

    private LocalizedString(String text) {
        this.text = text;
    }

    /**
     * A translation key and its arguments; with no bundle at hand it reads as the key.
     */
    public LocalizedString(String key, Object... args) {
        this(args.length == 0 ? key : key + java.util.Arrays.toString(args));
    }

    public static LocalizedString createRaw(String text) {
        return new LocalizedString(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
