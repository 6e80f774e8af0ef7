/*
 * Maps each name to a list of values, optionally keyed by lowercase; get returns the first value,
 * and set replaces the list unless the name ends in '#'.
 */
package PriviRo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named values in insertion order; a name may hold several. A name ending in '#' is an array, so
 * set appends to it.
 */
public class PropertyMap {
  private final Map<String, List<String>> values = new LinkedHashMap<>();
  /**
   * Applies only to later calls; names stored before it is turned on keep their case.
   */
  private boolean caseInsensitive;

  public static PropertyMap caseInsensitive() {
    PropertyMap map = new PropertyMap();
    map.setCaseInsensitive(true);
    return map;
  }

  public void setCaseInsensitive(boolean caseInsensitive) {
    this.caseInsensitive = caseInsensitive;
  }

  private String key(String name) {
    return caseInsensitive ? name.toLowerCase() : name;
  }

  public String get(String name) {
    List<String> list = values.get(key(name));
    return list == null || list.isEmpty() ? null : list.get(0);
  }

  public List<String> getAll(String name) {
    // An absent name gives a new empty list that is not stored, so adding to it changes nothing.
    return values.getOrDefault(key(name), new ArrayList<>());
  }

  public void set(String name, String value) {
    // set("tags#", "a") then set("tags#", "b") leaves a and b; without the # only b remains.
    if (!name.endsWith("#")) {
      values.remove(key(name));
    }
    add(name, value);
  }

  public void add(String name, String value) {
    values.computeIfAbsent(key(name), k -> new ArrayList<>()).add(value);
  }

  public List<String> keys() {
    return new ArrayList<>(values.keySet());
  }

  public boolean getBoolean(String name, boolean def) {
    return StringUtil.toBoolean(get(name), def);
  }

  /** Sets every value of the other map, each name replacing its own. */
  public void setAll(PropertyMap other) {
    for (String name : other.keys()) {
      // Copies each list and stores it under this map's key rule, so a mixed-case name from a
      // case-sensitive map is lowercased here.
      values.put(key(name), new ArrayList<>(other.getAll(name)));
    }
  }
}
