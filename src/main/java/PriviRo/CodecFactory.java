package PriviRo;

public final class CodecFactory {
  public static Codec create() {
    return new Codec() { };
  }
}
