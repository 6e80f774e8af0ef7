package PriviRo;

/**
 * Two parallel int arrays of equal capacity with a fill count.
 */
public final class IndexBuffer {
  public final int[] keys, values;
  /**
   * Both arrays share this count of filled slots.
   */
  public int count = 0;
  
  IndexBuffer(int capacity){
    keys = new int[capacity];
    values = new int[capacity];
  }
}
