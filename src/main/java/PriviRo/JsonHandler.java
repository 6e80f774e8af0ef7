package PriviRo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns a JSON document into rows. Objects whose path (/json/ plus each object key and a slash;
 * arrays add nothing) matches a setcustompaths value are rows, '*' matching any one key; an object
 * with such rows below it is no row, and hands its fields down to them instead. Keys are
 * lower-cased, and nested objects that hold no row are flattened with '_'. The element maps and the
 * repeat-name maps then add values from the row's ancestors and from its own path.
 */
public class JsonHandler {
  private final PropertyMap props;
  private final List<String> paths;
  private final List<PropertyMap> rows = new ArrayList<>();
  private JsonStreamReader reader;

  public JsonHandler(PropertyMap props) {
    this.props = props;
    List<String> custom = props.getAll("setcustompaths");
    paths = custom.isEmpty() ? List.of("/json/", "/json/value/") : custom;
  }

  public void setReader(JsonStreamReader reader) {
    this.reader = reader;
  }

  public List<PropertyMap> getRows() {
    return rows;
  }

  void onDocument(Object document) {
    walk(document, "/json/", new ArrayList<>(), PropertyMap.caseInsensitive());
  }

  private void walk(Object node, String path, List<Object[]> chain, PropertyMap inherited) {
    if (node instanceof List) {
      for (Object item : (List<?>) node) {
        walk(item, path, chain, inherited);
      }
      return;
    }
    if (!(node instanceof Map)) {
      return;
    }
    Map<?, ?> object = (Map<?, ?>) node;
    chain = new ArrayList<>(chain);
    chain.add(new Object[] { path, object });
    PropertyMap fields = inherited;
    if (matches(path)) {
      fields = PropertyMap.caseInsensitive();
      fields.setAll(inherited);
      flatten(object, path, "", fields);
      if (!hasRowBelow(object, path)) {
        emit(fields, path, chain);
        return;
      }
    }
    for (Map.Entry<?, ?> e : object.entrySet()) {
      walk(e.getValue(), path + e.getKey() + "/", chain, fields);
    }
  }

  private boolean matches(String path) {
    for (String pattern : paths) {
      if (match(pattern, path)) {
        return true;
      }
    }
    return false;
  }

  private static boolean match(String pattern, String path) {
    String[] p = pattern.split("/", -1), s = path.split("/", -1);
    if (p.length != s.length) {
      return false;
    }
    for (int i = 0; i < p.length; i++) {
      if (!p[i].equals("*") && !p[i].equals(s[i])) {
        return false;
      }
    }
    return true;
  }

  private boolean hasRowBelow(Map<?, ?> object, String path) {
    for (Map.Entry<?, ?> e : object.entrySet()) {
      if (holdsRow(e.getValue(), path + e.getKey() + "/")) {
        return true;
      }
    }
    return false;
  }

  private boolean holdsRow(Object node, String path) {
    if (node instanceof List) {
      for (Object item : (List<?>) node) {
        if (holdsRow(item, path)) {
          return true;
        }
      }
    }
    return node instanceof Map && (matches(path) || hasRowBelow((Map<?, ?>) node, path));
  }

  private void flatten(Map<?, ?> object, String path, String prefix, PropertyMap fields) {
    for (Map.Entry<?, ?> e : object.entrySet()) {
      String name = prefix + e.getKey().toString().toLowerCase();
      String at = path + e.getKey() + "/";
      if (e.getValue() instanceof Map && !holdsRow(e.getValue(), at)) {
        flatten((Map<?, ?>) e.getValue(), at, name + "_", fields);
      } else if (e.getValue() instanceof String) {
        fields.set(name, (String) e.getValue());
      }
    }
  }

  private void emit(PropertyMap fields, String path, List<Object[]> chain) {
    PropertyMap row = PropertyMap.caseInsensitive();
    row.setAll(fields);
    Object next = ((Map<?, ?>) chain.get(0)[1]).get("@odata.nextLink");
    if (next instanceof String) {
      row.set("meta:nextpage", (String) next);
    }
    List<String> mapPaths = props.getAll("elementmap:path"), mapNames = props.getAll("elementmap:name");
    for (int i = 0; i < mapPaths.size() && i < mapNames.size(); i++) {
      String p = mapPaths.get(i);
      String at = "/json/" + p.substring(0, p.lastIndexOf('/') + 1);
      String key = p.substring(p.lastIndexOf('/') + 1).replaceAll("^\\[(.*)\\]$", "$1");
      for (Object[] link : chain) {
        Object value = ((Map<?, ?>) link[1]).get(key);
        if (value instanceof String && match(at, (String) link[0])) {
          row.set(mapNames.get(i), (String) value);
        }
      }
    }
    if (props.getBoolean("setrepeatnameelementmap", false)) {
      List<String> repeatPaths = props.getAll("repeatnameelementmap:path"), repeatNames = props.getAll("repeatnameelementmap:name");
      for (int i = 0; i < repeatPaths.size() && i < repeatNames.size(); i++) {
        String pattern = "/json/" + repeatPaths.get(i) + "/";
        if (!match(pattern, path)) {
          continue;
        }
        String[] parts = pattern.split("/", -1), segments = path.split("/", -1);
        for (int j = 0; j < parts.length; j++) {
          if (parts[j].equals("*")) {
            row.set(repeatNames.get(i), segments[j]);
          }
        }
      }
    }
    rows.add(row);
  }
}
