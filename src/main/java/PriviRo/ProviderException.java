/*
 * Checked, so scripts, ops and requests must declare or wrap it.
 */
package PriviRo;

/** An error raised while a script, an op or a request of the provider runs. */
public class ProviderException extends Exception {
  public ProviderException(String message) {
    super(message);
  }
}
