package PriviRo;

import java.util.HashMap;
import java.util.Map;

/** Each plan's category names, by plan id. */
public class LabelMap {
  private final Map<String, Object> map = new HashMap<>();

  public Map<String, Object> getMap() {
    return map;
  }
}
