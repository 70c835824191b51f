/*
 * Small string helpers for splitting on separators, trimming URL queries and fragments, reading
 * query parameters and joining lists. Most return null when the input is null or the separator is
 * missing, and the strip helpers turn that null back into the original string.
 */
package jp.talrolor.support;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils {

    /**
     * Text after the first separator, e.g. "a=b=c" with "=" gives "b=c"; null when the separator
     * is absent.
     */
    public static String substringAfter(String str, String separator) {
        if (str == null) {
            return null;
        }

        int pos = str.indexOf(separator);
        if (pos < 0) {
            return null;
        }

        return str.substring(pos + separator.length());
    }

    public static String substringBefore(String str, String separator) {
        if (str == null) {
            return null;
        }

        int pos = str.indexOf(separator);
        if (pos < 0) {
            return null;
        }

        return str.substring(0, pos);
    }

    /**
     * Returns the text between prefix+"{" and the last '}' in the whole string, so nested braces
     * are kept, e.g. prefix "x" in "x{a{b}}" gives "a{b}". str must not be null.
     */
    public static String extractBracedBlock(String prefix, String str) {
        String pattern = "" + prefix + "{";
        if (!str.contains(pattern)) {
            return null;
        }
        int startPos = str.indexOf(pattern);
        int endPos = str.lastIndexOf('}');
        // No '}' after the block's opening brace: no block.
        if (endPos < startPos + pattern.length()) {
            return null;
        }
        return str.substring(startPos + pattern.length(), endPos);
    }

    public static String substringAfterLast(String str, String separator) {
        if (str == null) {
            return null;
        }

        int pos = str.lastIndexOf(separator);
        if (pos < 0) {
            return null;
        }

        return str.substring(pos + separator.length());
    }

    public static String stripFragment(String url) {
        String result = substringBefore(url, "#");
        if (result == null) {
            result = url;
        }
        return result;
    }

    /**
     * The fragment goes first so a "?" inside it is not taken as a query start, e.g. "p#f?q"
     * becomes "p".
     */
    public static String stripQueryAndFragment(String url) {
        return stripQuery(stripFragment(url));
    }

    public static String stripQuery(String url) {
        String result = substringBefore(url, "?");
        if (result == null) {
            result = url;
        }
        return result;
    }

    /**
     * Returns the value of the first "param=value" pair that matches in full, e.g. "u?a=1&b=2"
     * with "b" gives "2"; an empty value does not match and gives null. param is used as a regex,
     * and the value is not decoded.
     */
    public static String getQueryParam(String url, String param) {

        int startPos = url.indexOf("?");
        if (startPos == -1 || !url.contains(param)) {
            return null;
        }

        String queryString = url.substring(startPos + 1);

        Pattern pattern = Pattern.compile(param + "=(.+)");

        List<String> queryList = Arrays.asList(queryString.split("&"));

        for (String queryParam : queryList) {
            Matcher matcher = pattern.matcher(queryParam);
            if (matcher.matches()) {
                return matcher.group(1);
            }
        }

        return null;
    }

    /**
     * Returns -1 when the parameter is missing; a non-numeric value becomes a ParseException at
     * offset 0.
     */
    public static int getQueryParamInt(String url, String param) throws ParseException {

        String value = StringUtils.getQueryParam(url, param);
        if (value == null) {
            return -1;
        }

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ParseException(e.getLocalizedMessage(), 0);
        }
    }

    /**
     * Prepends the separator to every part and cuts the first one off, e.g. ["a","b"] with ","
     * gives "a,b"; an empty list gives "".
     */
    public static String join(List<String> list, String separator) {

        if (list.size() == 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (String part : list) {
            builder.append(separator);
            builder.append(part);
        }

        return builder.substring(separator.length());
    }
}
