package PriviRo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The request path of a query on a table. Rows are handled one behind: each row is held until the
 * next arrives (or the answer ends), so values that a later row brings can still land on it.
 */
public abstract class ODataQuery extends ConnectionConfigurer implements ResultHandler {
  protected RequestContext currentRequest;
  protected PropertyMap requestProperties;
  protected PropertyMap connectionProperties;
  protected PlannerQueryBuilder queryBuilder;
  protected SqlQuery searchQuery;
  protected String odataVersion, requestUrl, urlType, tableHref, entitySetOverride, serviceUrl, parentTypeOverride, primaryFormat, secondaryFormat;
  protected boolean odataVersionSet, allowStar = true, useCache = true, supportsFormulas, supportsLike, metadataLoaded, useIdUrl, pagingStopped;
  protected int maxPageSize;
  protected List<String> nextPageLinks = new ArrayList<>();
  protected Hashtable<String, String> extraValues = new Hashtable<>();
  protected Object columnMap, rowState, pageColumns, pageSettings;
  private final Hashtable<String, String> nonSelectValues = new Hashtable<>();
  private String dateFormat, timeFormat;
  private TableInfo table;
  private PropertyMap held;

  public abstract void executeSearch(RequestContext request) throws ProviderException;

  public abstract String buildUrl(String baseUrl, String urlType) throws ProviderException;

  protected void initialize(RequestContext request) throws ProviderException {
    currentRequest = request;
    requestProperties = request.getProperties();
    connectionProperties = ((ConnectionSettings) request.getAttribute("connection")).getProperties();
    odataService = new ODataService();
    applyConnectionSettings(request);
  }

  /** Runs the search, sends it, emits the held row and queues the next pages. */
  protected void executeQuery(RequestContext request) throws ProviderException {
    executeSearch(request);
    // A caller's rows@next link is fetched as it is.
    requestProperties.set("url", StringUtil.isNullOrEmpty(tableHref) ? requestUrl : buildUrl(requestProperties.get("url"), requestProperties.get("urltype")));
    request.execute(new SearchOperation(), requestProperties, this);
    if (held != null) {
      processRow(held, true, nonSelectValues, columnMap, "", 0, false, 0, extraValues, rowState);
    }
    PageProvider pageProvider = (PageProvider) request.getAttribute("pageprovider");
    for (String link : nextPageLinks) {
      queueNextPage(pageColumns, pageSettings, request, link, !pagingStopped, pageProvider);
    }
  }

  @Override
  public void handleResponse(PropertyMap row) throws ProviderException {
    row.setAll(currentRequest.takeColumnValues());
    if (held != null) {
      processRow(held, false, nonSelectValues, columnMap, "", 0, false, 0, extraValues, rowState);
    }
    held = row;
  }

  /**
   * Maps the response's fields to the table's columns, adds the extra values and hands the row to
   * the request's result. A row that carries an error fails the query.
   */
  protected void processRow(PropertyMap row, boolean last, Hashtable<String, String> nonSelectValues, Object columnMap, String prefix,
      int depth, boolean nested, int index, Hashtable<String, String> extraValues, Object rowState) throws ProviderException {
    if (!StringUtil.isNullOrEmpty(row.get("error_message"))) {
      throw new ProviderException(row.get("error_message"));
    }
    PropertyMap out = currentRequest.newProperties();
    for (ColumnInfo column : table.getColumns()) {
      String value = row.get(StringUtil.coalesce(column.getProperty("other:internalcolumnname"), column.getName()));
      if (value != null) {
        out.set(column.getName(), value);
      }
    }
    for (Map.Entry<String, String> e : extraValues.entrySet()) {
      out.set(e.getKey(), e.getValue());
    }
    currentRequest.getResult().add(out);
    pagingStopped = getMaxRows() > 0 && currentRequest.getResult().size() >= getMaxRows();
  }

  protected void queueNextPage(Object pageColumns, Object pageSettings, RequestContext request, String link, boolean queue, PageProvider pageProvider) {
    if (queue) {
      pageProvider.add(link);
    }
  }

  protected TableInfo loadTable(PropertyMap connection, RequestContext request, PropertyMap props, String schema, String name, boolean required)
      throws ProviderException {
    return TableResolver.getTable(connection, request, props, schema, name, required);
  }

  /** The schema is held in code, so it is always loaded. */
  protected boolean loadMetadata() {
    return true;
  }

  protected void setTable(TableInfo table) {
    this.table = table;
  }

  /** Sends the OData version and format that the service asks for. */
  protected void applyHeaders(PropertyMap props) {
    if (!props.getAll("header:name").contains("OData-Version")) {
      props.add("header:name", "OData-Version");
      props.add("header:value", odataService.getVersion());
      props.add("header:name", "Accept");
      props.add("header:value", "application/" + odataService.getFormat().toLowerCase());
    }
  }

  /** Tables hold no settings of their own beyond their columns. */
  protected void applyTableSettings(PropertyMap props, TableInfo table) {
  }

  /** Every column is read from the response, so no value is kept apart from the selected ones. */
  protected Hashtable<String, String> getNonSelectValues(ColumnInfo[] columns, boolean isNav, boolean hasFilter) {
    return nonSelectValues;
  }

  protected int getMaxRows() {
    return (Integer) currentRequest.getAttribute("maxrows");
  }

  protected String toTypeName(int sqlType) {
    return ResultColumn.typeName(sqlType);
  }

  protected void setDateFormat(String dateFormat) {
    this.dateFormat = dateFormat;
  }

  protected String getDateFormat() {
    return dateFormat;
  }

  protected String getTimeFormat() {
    return timeFormat;
  }

  protected boolean isConvertToGmt() {
    return connectionProperties.getBoolean("ConvertToGMT", false);
  }
}
