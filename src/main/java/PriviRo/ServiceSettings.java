/*
 * Picks the service root URL and the path part of that root.
 */
package PriviRo;

import java.net.URI;

public final class ServiceSettings {
  public static String getServiceRoot(PropertyMap connection, String serviceUrl) {
    // A null or empty serviceUrl falls back to GraphSettings.baseUrl; any other value is used as
    // given.
    return StringUtil.isNullOrEmpty(serviceUrl) ? GraphSettings.baseUrl : serviceUrl;
  }

  public static String getServicePath(PropertyMap connection, String serviceUrl) {
    // Only the path of the URI is kept, so a root ending in "/v1.0/" gives "/v1.0/". URI.create
    // throws IllegalArgumentException for a malformed root.
    return URI.create(getServiceRoot(connection, serviceUrl)).getPath();
  }
}
