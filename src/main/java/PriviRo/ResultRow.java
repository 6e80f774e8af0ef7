/*
 * Wraps the given array without copying; getValues returns that same array.
 */
package PriviRo;

/** One row of a result, its values in the order of the result's columns. */
public class ResultRow {
  private final Object[] values;

  public ResultRow(Object[] values) {
    this.values = values;
  }

  public Object[] getValues() {
    return values;
  }
}
