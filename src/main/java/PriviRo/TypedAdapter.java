/*
 * A generic adapter whose constructor takes a driver and keeps no state.
 */
package PriviRo;

/** An adapter of the given input, output and state types, bound to a driver. */
public class TypedAdapter<I extends AdapterInput, O extends AdapterOutput, S extends AdapterState> {
  public TypedAdapter(Driver driver) {
  }
}
