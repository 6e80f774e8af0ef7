/*
 * Gathers what a query run needs: attributes under fixed keys, the parameters as properties, the
 * shared result list, and column values staged for the next row. execute and fetch run an op with
 * the properties they are given.
 */
package PriviRo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One run of a query: its attributes (connection, query, pageprovider, maxrows), its properties
 * (which are also its parameters) and the result rows it collects.
 */
public class RequestContext {
  private final Map<String, Object> attributes = new HashMap<>();
  private final SecurePropertyMap properties = new SecurePropertyMap();
  private final List<PropertyMap> result;
  private PropertyMap columnValues = newProperties();

  public RequestContext(PlannerConnection connection, SqlQuery query, PropertyMap parameters, List<PropertyMap> result,
      PageProvider pages, int maxRows) {
    properties.setAll(parameters);
    // Kept as the caller's list, not a copy, so rows added through getResult reach the caller;
    // ScriptRun relies on this across pages.
    this.result = result;
    attributes.put("connection", connection);
    attributes.put("query", query);
    attributes.put("pageprovider", pages);
    attributes.put("maxrows", maxRows);
  }

  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  public PropertyMap getProperties() {
    return properties;
  }

  public String getParameter(String name) {
    return properties.get(name);
  }

  public PropertyMap newProperties() {
    return PropertyMap.caseInsensitive();
  }

  public List<PropertyMap> getResult() {
    return result;
  }

  /** A value for a column of the row that is handed in next. */
  public void setColumnValue(String column, String value) {
    columnValues.set(column, value);
  }

  /**
   * Hands over the staged values and starts a fresh map, so values set for one row never leak into
   * the next.
   */
  PropertyMap takeColumnValues() {
    PropertyMap values = columnValues;
    columnValues = newProperties();
    return values;
  }

  public void execute(SearchOperation op, PropertyMap props, ResultHandler handler) throws ProviderException {
    // Rows go to the handler in the op's order; the first exception stops the rest.
    for (PropertyMap row : op.run(props)) {
      handler.handleResponse(row);
    }
  }

  public PropertyMap[] fetch(FetchOperation op, PropertyMap props) throws ProviderException {
    return op.run(props).toArray(new PropertyMap[0]);
  }
}
