package com.telbetix.kokos.sdk.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsers for the bracketed input of a fun.
 */
public class RegexManager {

    private static final Pattern KEY_START = Pattern.compile("\\[\\s*([^\\[\\]()]+?)\\s*\\(");

    private RegexManager() {
    }

    /**
     * Parses "[KEY1(value1)][KEY2(value2)]" into an ordered map. A value may hold balanced
     * parentheses and brackets, so "[P([A(1)][B(2)])]" gives P = "[A(1)][B(2)]". Text between the
     * pairs is skipped; an unbalanced pair is an error. No input gives an empty map.
     */
    public static Map<String, String> parseKeyValueBetweenBrackets(String input) {
        Map<String, String> result = new LinkedHashMap<>();
        if (input == null) {
            return result;
        }
        Matcher matcher = KEY_START.matcher(input);
        int from = 0;
        while (matcher.find(from)) {
            int depth = 1;
            int i = matcher.end();
            while (i < input.length() && depth > 0) {
                char c = input.charAt(i);
                if (c == '(') depth++;
                else if (c == ')') depth--;
                i++;
            }
            if (depth > 0 || i >= input.length() || input.charAt(i) != ']') {
                throw new IllegalArgumentException("Unbalanced input near: " + input.substring(matcher.start()));
            }
            result.put(matcher.group(1), input.substring(matcher.end(), i - 1));
            from = i + 1;
        }
        return result;
    }
}
