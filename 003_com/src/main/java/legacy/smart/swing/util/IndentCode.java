/*
 * Re-indents brace-structured text by tracking brace depth and prefixing the first character after
 * each line break with that many tabs. Any leading whitespace already in the text is kept after
 * the inserted tabs.
 */
package legacy.smart.swing.util;

import com.belnozo.utilities.Log;

import java.io.IOException;

import legacy.smart.util.FileUtil;

/**
 * This class insert the indented text in the source code.
 *
 */
public class IndentCode {

    private static final String CLASS_NAME = IndentCode.class.getSimpleName();

    /**
     * A zero or negative count yields no tabs, so unbalanced closing braces do not fail.
     */
    private static String insertIndent(int c) {
        String indent = "";
        for (int i = 0; i < c; i++) {
            indent += "\t";
        }
        return indent;
    }

    public static String indentCode(String t) {
        StringBuilder sb = new StringBuilder();
        int indentCount = 0;
        boolean newLine = false;
        // For "a{\nb\n}" the depth is 1 at b, which gets one tab. The closing brace lowers the
        // depth to 0 before its own line is indented, so it gets none.
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c == '{') {
                indentCount++;
            } else if (c == '}') {
                indentCount--;
            }
            if (c == '\r' || c == '\n') {
                newLine = true;
            } else {
                if (newLine) {
                    // An opening brace stays at the level of the enclosing block
                    if (c == '{') {
                        sb.append(insertIndent(indentCount - 1));
                    } else {
                        sb.append(insertIndent(indentCount));
                    }
                }
                newLine = false;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public static void main(String[] args) throws IOException {
        String t = FileUtil.readFully("C:\\Documents and Settings\\user\\Documenti\\Aladdin\\ule\\indent.ule");
        Log.info(CLASS_NAME, t);
        String ti = indentCode(t);
        Log.info(CLASS_NAME, ti);
    }
}
