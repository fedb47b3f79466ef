/*
 * Used by JBarcodeReportConfigMuseo: escapes text for
 * the XHTML report.
 */
package legacy.smart.util;

/** XML entities. */
public final class EntitiesUtil {
    private EntitiesUtil() {
    }

    /** Replaces &amp; &lt; &gt; &quot; &#39; and characters above 0x7E with entities. */
    public static String insertEntities(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    if (c > 0x7E) {
                        sb.append("&#").append((int) c).append(';');
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
