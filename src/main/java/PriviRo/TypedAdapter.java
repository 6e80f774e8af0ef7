package PriviRo;

/** An adapter of the given input, output and state types, bound to a driver. */
public class TypedAdapter<I extends AdapterInput, O extends AdapterOutput, S extends AdapterState> {
  protected final Driver driver;

  public TypedAdapter(Driver driver) {
    this.driver = driver;
  }
}
