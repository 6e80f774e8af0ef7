/*
 * Small string helpers for null-tolerant checks, conversions with defaults, splitting, URL
 * encoding and random ids.
 */
package PriviRo;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.regex.Pattern;

public final class StringUtil {
  public static boolean isNullOrEmpty(String s) {
    return s == null || s.isEmpty();
  }

  public static boolean equalsIgnoreCase(String a, String b) {
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }

  public static boolean toBoolean(String s, boolean def) {
    // Only "true", in any case and ignoring surrounding spaces, gives true; "yes" gives false, and
    // null or empty gives def.
    return isNullOrEmpty(s) ? def : s.trim().equalsIgnoreCase("true");
  }

  public static int toInt(String s, int def) {
    try {
      return Integer.parseInt(s.trim());
    } catch (RuntimeException e) {
      return def;
    }
  }

  public static String coalesce(String a, String b) {
    // An empty string is non-null, so it wins over b.
    return a != null ? a : b;
  }

  public static String getMessage(Exception e) {
    // Falls back to toString when the exception has no message.
    return coalesce(e.getMessage(), e.toString());
  }

  /** Keeps empty pieces, so "a,,b," gives four. */
  public static String[] split(String s, String separator) {
    // Pattern.quote makes separators like "." or "|" literal, and the -1 limit keeps trailing
    // empty pieces.
    return s.split(Pattern.quote(separator), -1);
  }

  /** Splits at any of the delimiter characters and leaves out empty tokens, trimming each if asked. */
  public static List<String> tokenize(String s, boolean trim, String delimiters) {
    List<String> tokens = new ArrayList<>();
    for (StringTokenizer st = new StringTokenizer(s, delimiters); st.hasMoreTokens(); ) {
      String t = trim ? st.nextToken().trim() : st.nextToken();
      // Trimming can leave a whitespace-only token empty; such tokens are dropped.
      if (!t.isEmpty()) {
        tokens.add(t);
      }
    }
    return tokens;
  }

  public static String replace(String s, String from, String to) {
    return s.replace(from, to);
  }

  public static boolean endsWith(String s, String suffix, boolean ignoreCase) {
    // A suffix longer than s gives a negative offset, and regionMatches then returns false.
    return s.regionMatches(ignoreCase, s.length() - suffix.length(), suffix, 0, suffix.length());
  }

  public static String urlEncode(String s) {
    // URLEncoder turns spaces into "+", which become "%20" here. A literal "+" was already encoded
    // as %2B, so it is not touched. For example, "a b" gives "a%20b".
    return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
  }

  public static String newGuid() {
    return UUID.randomUUID().toString();
  }
}
