/*
 * Turns a comma-separated rights string such as "RIGHT_A,RIGHT_B[k=v1,v2;x=y]" into a map from
 * each right's name to its parameter map. parse hands the string to parseHis1Rights, which cuts it
 * at commas outside brackets with splitRights. It keeps only the entries whose name matches
 * HIS1_RIGHTS_PATTERN and gives the bracket contents to parseHis1RightParameters, which reads
 * key=value pairs separated by semicolons.
 */
package de.albelio.utils.string.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RightsParser {
    public static final char RIGHTS_PARAM_START = '[';
    public static final char RIGHTS_PARAM_END = ']';
    public static final String RIGHTS_SEPARATOR = ",";
    public static final String RIGHTS_PARAM_SEPARATOR = ";";
    public static final char RIGHTS_PARAM_KEY_VALUE_SEPARATOR = '=';

    private static final String PAT_PARAMETER_KEY = "[\\w\\.]+";
    /**
     * A value may itself be a comma list of word or dot tokens, such as "v1,v2".
     */
    private static final String PAT_PARAMETER_VALUE = "([\\w\\.]+" + RIGHTS_SEPARATOR + ")*[\\w\\.]+";
    private static final String PAT_PARAMETER =
            '\\' + Character.toString(RIGHTS_PARAM_START) + "(" + PAT_PARAMETER_KEY + RIGHTS_PARAM_KEY_VALUE_SEPARATOR
                    + PAT_PARAMETER_VALUE + RIGHTS_PARAM_SEPARATOR + ")*" + PAT_PARAMETER_KEY + RIGHTS_PARAM_KEY_VALUE_SEPARATOR
                    + PAT_PARAMETER_VALUE + "\\" + Character.toString(RIGHTS_PARAM_END);
    /**
     * Used with matches(), so the whole string must be "RIGHT_" plus word characters, optionally
     * followed by one bracketed key=value list.
     */
    public static final Pattern HIS1_RIGHTS_PATTERN = Pattern.compile("^RIGHT_\\w+(" + PAT_PARAMETER + "){0,1}");
    private final String rights;

    public RightsParser(String rights) {
        super();
        this.rights = rights;
    }

    public Map<String, Map<String, String>> parse() {
        Map<String, Map<String, String>> result = null;
        // A null rights string yields an empty map rather than null.
        if (this.rights != null) {
            result = parseHis1Rights(this.rights);
        } else {
            result = new HashMap<>();
        }
        return result;
    }

    private Map<String, Map<String, String>> parseHis1Rights(String h1rights) {
        Map<String, Map<String, String>> his1Rights = new HashMap<>();
        List<String> rightsList = splitRights(h1rights);
        for (String r : rightsList) {
            // Uses the first '[' and the first ']'. A right with '[' but no ']' is stored with
            // null parameters.
            int paramStartIndex = r.indexOf(RIGHTS_PARAM_START);
            int paramEndIndex = r.indexOf(RIGHTS_PARAM_END);

            // Entries are not trimmed, so in "RIGHT_A, RIGHT_B" the second entry " RIGHT_B" fails
            // the pattern and is dropped.
            String right = (paramStartIndex != -1) ? r.substring(0, paramStartIndex) : r;
            if (looksLikeHis1Right(right)) {
                Map<String, String> params = (paramStartIndex != -1 && paramEndIndex != -1) ? parseHis1RightParameters(
                        r.substring(paramStartIndex + 1, paramEndIndex).trim()) : null;
                // A right without brackets maps to null, which only containsKey can tell apart
                // from an absent right. If a right appears twice, the later entry wins.
                his1Rights.put(right, params);
            }
        }
        return his1Rights;
    }

    private Map<String, String> parseHis1RightParameters(String params) {
        Map<String, String> result = new HashMap<>();
        // Parts without '=' are skipped. The split happens at the first '=', keys and values are
        // trimmed, and for a repeated key the last value wins.
        String[] parameters = params.split(RIGHTS_PARAM_SEPARATOR);
        for (String param : parameters) {
            int sepIndex = param.indexOf(RIGHTS_PARAM_KEY_VALUE_SEPARATOR);
            if (sepIndex != -1) {
                String key = param.substring(0, sepIndex).trim();
                String value = param.substring(sepIndex + 1).trim();
                result.put(key, value);
            }
        }
        return result;
    }

    /**
     * The bracket flag only toggles, so nesting is not tracked. For example, "A,B[x=1,2]" gives
     * "A" and "B[x=1,2]".
     */
    private static List<String> splitRights(String rights) {
        List<String> result = new ArrayList<>();
        int length = rights.length();
        int pos = 0;
        int lastPos = 0;
        boolean inRightsParameters = false;
        for (pos = 0; pos < length; pos++) {
            char lookingAt = rights.charAt(pos);
            if (lookingAt == RIGHTS_PARAM_START) {
                inRightsParameters = true;
            } else if (lookingAt == RIGHTS_PARAM_END) {
                inRightsParameters = false;
            } else if (inRightsParameters) {
                // separators inside the parameter brackets belong to the current right
            } else if (lookingAt == RIGHTS_SEPARATOR.charAt(0)) {
                result.add(rights.substring(lastPos, pos));
                lastPos = pos + 1;
            }
        }
        // The segment after the last comma is always added, so an empty input or a trailing comma
        // produces an empty entry, which later fails the pattern.
        result.add(rights.substring(lastPos, pos));
        return result;
    }

    public boolean looksLikeHis1Right(String someString) {
        Matcher m = HIS1_RIGHTS_PATTERN.matcher(someString);
        return m.matches();
    }

}
