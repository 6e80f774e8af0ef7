/*
 * Connection settings plus one cache per connection, which coreClearMetadataCache empties.
 */
package PriviRo;

public class PlannerConnection extends ConnectionSettings {
  private final ConnectionCache cache = new ConnectionCache();

  public PlannerConnection(PropertyMap properties) {
    super(properties);
  }

  public ConnectionCache getCache() {
    return cache;
  }
}
