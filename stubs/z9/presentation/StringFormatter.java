// Stand-in for the host platform's display-text formatter.
package z9.presentation;

import java.util.Locale;
import z9.om.dev.DevType;

public class StringFormatter {
    private final Locale locale;

    private StringFormatter(Locale locale) { this.locale = locale; }

    // A method named INSTANCE, as the host has it; a null language means the default locale.
    public static StringFormatter INSTANCE(String language) {
        return new StringFormatter(language == null ? Locale.getDefault() : Locale.forLanguageTag(language));
    }

    // CONTROLLED_AREA -> "Controlled Area"
    public String devTypeToStr(DevType type) {
        StringBuilder sb = new StringBuilder();
        for (String w : type.name().split("_")) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(w.substring(0, 1)).append(w.substring(1).toLowerCase(locale));
        }
        return sb.toString();
    }
}
