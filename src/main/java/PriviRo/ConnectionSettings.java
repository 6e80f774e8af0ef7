package PriviRo;

/** The settings of one connection, read case-insensitively. */
public class ConnectionSettings {
  private final PropertyMap properties;

  public ConnectionSettings(PropertyMap properties) {
    this.properties = properties;
  }

  public String get(String key) {
    return properties.get(key);
  }

  public PropertyMap getProperties() {
    return properties;
  }
}
