package PriviRo;

public final class Buffers {
  public static final byte[] EMPTY = new byte[0];
}
