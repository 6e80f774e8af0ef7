/*
 * Binds the typed adapter base to its input, output and state types for a driver.
 */
package PriviRo;

class DataAdapter extends TypedAdapter<AdapterInput, AdapterOutput, AdapterState> implements Adapter {

  public DataAdapter(Driver driver) {
    super(driver);
  }

}
