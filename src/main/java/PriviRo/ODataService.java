/*
 * Holds the OData version and format for requests, starting at 4.0 and JSON; the setters accept
 * any string, null included.
 */
package PriviRo;

/** The OData version and format that requests ask for. */
public class ODataService {
  private String version = "4.0";
  private String format = "JSON";

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getFormat() {
    return format;
  }

  public void setFormat(String format) {
    this.format = format;
  }
}
