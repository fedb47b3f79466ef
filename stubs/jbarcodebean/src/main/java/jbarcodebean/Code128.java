/*
 * Stand-in for JBarcodeBean (jbarcodebean.JBarcodeBean, Code128; net.sourceforge.jbarcodebean is
 * not served). Only the members part 003_com (VelocityHelper) calls. It draws real Code 128
 * subset B symbols with Java2D and writes them as GIF through ImageIO.
 */
package jbarcodebean;

/**
 * Code 128, subset B (ASCII 32..127, \u0082 as FNC3, control characters through SHIFT), with the
 * mod-103 check character.
 */
public class Code128 implements BarcodeStrategy {
    static final String[] PATTERNS = {
        "212222", "222122", "222221", "121223", "121322", "131222", "122213", "122312", "132212", "221213",
        "221312", "231212", "112232", "122132", "122231", "113222", "123122", "123221", "223211", "221132",
        "221231", "213212", "223112", "312131", "311222", "321122", "321221", "312212", "322112", "322211",
        "212123", "212321", "232121", "111323", "131123", "131321", "112313", "132113", "132311", "211313",
        "231113", "231311", "112133", "112331", "132131", "113123", "113321", "133121", "313121", "211331",
        "231131", "213113", "213311", "213131", "311123", "311321", "331121", "312113", "312311", "332111",
        "314111", "221411", "431111", "111224", "111422", "121124", "121421", "141122", "141221", "112214",
        "112412", "122114", "122411", "142112", "142211", "241211", "221114", "413111", "241112", "134111",
        "111242", "121142", "121241", "114212", "124112", "124211", "411212", "421112", "421211", "212141",
        "214121", "412121", "111143", "111341", "131141", "114113", "114311", "411113", "411311", "113141",
        "114131", "311141", "411131", "211412", "211214", "211232", "2331112"
    };
    private static final int START_B = 104;
    private static final int STOP = 106;

    @Override
    public int[] encode(String text) {
        String t = text == null ? "" : text;
        java.util.List<Integer> values = new java.util.ArrayList<>();
        values.add(START_B);
        for (char c : t.toCharArray()) {
            if (c == '\u0082') {
                values.add(96); // FNC3, the programming-mode marker of the configuration sheets
            } else if (c < 32) {
                values.add(98); // SHIFT: one control character (CR, TAB) from subset A
                values.add(c + 64);
            } else if (c > 127) {
                throw new IllegalArgumentException("Not encodable in Code 128 B: " + (int) c);
            } else {
                values.add(c - 32);
            }
        }
        int sum = START_B;
        for (int i = 1; i < values.size(); i++) {
            sum += values.get(i) * i;
        }
        values.add(sum % 103);
        values.add(STOP);
        int[] codes = values.stream().mapToInt(Integer::intValue).toArray();
        StringBuilder sb = new StringBuilder();
        for (int code : codes) {
            sb.append(PATTERNS[code]);
        }
        int[] widths = new int[sb.length()];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = sb.charAt(i) - '0';
        }
        return widths;
    }
}
