/*
 * A checked exception built from a code and a message text.
 */
package PriviRo;

public class PacketException extends Exception {
  public PacketException(int code, String message) {
    super(message);
  }
}
