package PriviRo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Builds a JSON document from values set at paths such as /json/requests[0]/id. */
public class JsonBuilder {
  private static final Pattern INDEXED = Pattern.compile("(.*)\\[(\\d+)\\]");
  private final Map<String, Object> root = new LinkedHashMap<>();

  @SuppressWarnings("unchecked")
  public void set(String path, String value, JsonType type) {
    String[] segments = path.substring("/json/".length()).split("/");
    Map<String, Object> node = root;
    for (int i = 0; i < segments.length - 1; i++) {
      Matcher m = INDEXED.matcher(segments[i]);
      if (m.matches()) {
        List<Object> list = (List<Object>) node.computeIfAbsent(m.group(1), k -> new ArrayList<>());
        while (list.size() <= Integer.parseInt(m.group(2))) {
          list.add(new LinkedHashMap<String, Object>());
        }
        node = (Map<String, Object>) list.get(Integer.parseInt(m.group(2)));
      } else {
        node = (Map<String, Object>) node.computeIfAbsent(segments[i], k -> new LinkedHashMap<String, Object>());
      }
    }
    node.put(segments[segments.length - 1], value);
  }

  @Override
  public String toString() {
    return write(root);
  }

  private static String write(Object o) {
    StringBuilder sb = new StringBuilder();
    if (o instanceof Map) {
      for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
        sb.append(sb.length() == 0 ? "" : ",").append(quote(e.getKey().toString())).append(':').append(write(e.getValue()));
      }
      return "{" + sb + "}";
    }
    if (o instanceof List) {
      for (Object item : (List<?>) o) {
        sb.append(sb.length() == 0 ? "" : ",").append(write(item));
      }
      return "[" + sb + "]";
    }
    return quote(o.toString());
  }

  private static String quote(String s) {
    return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }
}
