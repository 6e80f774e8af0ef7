/*
 * A property map that turns on case-insensitive keys when built and carries a secure flag set
 * through setSecure.
 */
package PriviRo;

/** Request properties; setSecure marks that they hold the connection's credentials. */
public class SecurePropertyMap extends PropertyMap {
  private boolean secure;

  public SecurePropertyMap() {
    setCaseInsensitive(true);
  }

  public void setSecure(boolean secure) {
    this.secure = secure;
  }
}
