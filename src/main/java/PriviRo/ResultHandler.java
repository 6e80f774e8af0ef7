/*
 * Receives each row an op produces, one call per row.
 */
package PriviRo;

public interface ResultHandler {
  void handleResponse(PropertyMap response) throws ProviderException;
}
