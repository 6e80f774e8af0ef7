package PriviRo;

public class PacketException extends Exception {
  private final int code;

  public PacketException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
