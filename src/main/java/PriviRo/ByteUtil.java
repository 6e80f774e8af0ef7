package PriviRo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class ByteUtil {
  public static byte[] copyRange(byte[] bytes, int from, int to) {
    return Arrays.copyOfRange(bytes, from, to);
  }

  public static byte[] toBytes(String value) {
    return value.getBytes(StandardCharsets.UTF_8);
  }
}
