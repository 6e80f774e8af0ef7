package PriviRo;

import java.util.List;

/**
 * Reads a WHERE into filter nodes and builds the Graph path that they ask for, the most specific
 * node first. The options set on it are kept for the query; Graph's Planner paths take no $filter.
 */
public class PlannerQueryBuilder {
  private final Criteria where;
  private final String entity;
  private final TableInfo table;
  private List<FilterNode> nodes;
  private boolean supportsLike, useGmt, convertToGmt, supportsFormulas, supportsGetOnKeyFilter;
  private String[] keyColumns;
  private String dateFormat, timeFormat, format, tableKind, collectionFilterMode, maxRows, serviceRoot, servicePath, option;
  private ColumnInfo[] columnDefinitions;
  private SelectStatement select;

  public PlannerQueryBuilder(Criteria where, String entity, TableInfo table) {
    this.where = where;
    this.entity = entity;
    this.table = table;
  }

  public void prepare(RequestContext request) {
    nodes = FilterNode.read(where);
  }

  public List<FilterNode> getFilterNodes() {
    return nodes;
  }

  /** An IN on an id field is sent as one $batch with a request for each value. */
  public boolean requiresBatch() {
    for (FilterNode node : nodes) {
      if (node.operator.equals("IN") && node.column.toLowerCase().endsWith("id")) {
        return true;
      }
    }
    return false;
  }

  /** TaskDetails without an Id are read through the task list. */
  public boolean expandsDetails() {
    return StringUtil.equalsIgnoreCase(entity, "TaskDetails") && value("Id") == null;
  }

  public String getUrlType() {
    return "entityhref";
  }

  public String getFilterText() {
    return "";
  }

  private String value(String column) {
    for (FilterNode node : nodes) {
      if (node.operator.equals("=") && StringUtil.equalsIgnoreCase(node.column, column)) {
        return StringUtil.urlEncode(node.value);
      }
    }
    return null;
  }

  /** The path of the request under Graph's base URL. */
  public String buildRequestUrl(String entity, PropertyMap parameters) {
    String id = value("Id");
    switch (entity.toLowerCase()) {
      case "plans":
        return id != null ? "planner/plans/" + id : value("GroupId") != null ? "groups/" + value("GroupId") + "/planner/plans" : "me/planner/plans";
      case "groups":
      case "users":
        return entity.toLowerCase() + (id != null ? "/" + id : "");
      default:
        if (id != null) {
          return "planner/tasks/" + id + (StringUtil.equalsIgnoreCase(entity, "TaskDetails") ? "/details" : "");
        }
        return value("BucketId") != null ? "planner/buckets/" + value("BucketId") + "/tasks"
            : value("PlanId") != null ? "planner/plans/" + value("PlanId") + "/tasks"
            : value("UserId") != null ? "users/" + value("UserId") + "/planner/tasks" : "me/planner/tasks";
    }
  }

  public void setSupportsLike(boolean supportsLike) { this.supportsLike = supportsLike; }
  public void setKeyColumns(String[] keyColumns) { this.keyColumns = keyColumns; }
  public void setUseGmt(boolean useGmt) { this.useGmt = useGmt; }
  public void setConvertToGmt(boolean convertToGmt) { this.convertToGmt = convertToGmt; }
  public void setDateFormat(String dateFormat) { this.dateFormat = dateFormat; }
  public void setTimeFormat(String timeFormat) { this.timeFormat = timeFormat; }
  public void setFormat(String format) { this.format = format; }
  public void setSupportsFormulas(boolean supportsFormulas) { this.supportsFormulas = supportsFormulas; }
  public void setSupportsGetOnKeyFilter(boolean supportsGetOnKeyFilter) { this.supportsGetOnKeyFilter = supportsGetOnKeyFilter; }
  public void setTableKind(String tableKind) { this.tableKind = tableKind; }
  public void setCollectionFilterMode(String collectionFilterMode) { this.collectionFilterMode = collectionFilterMode; }
  public void setColumnDefinitions(ColumnInfo[] columnDefinitions) { this.columnDefinitions = columnDefinitions; }
  public void setMaxRows(String maxRows) { this.maxRows = maxRows; }
  public void setServiceRoot(String serviceRoot) { this.serviceRoot = serviceRoot; }
  public void setServicePath(String servicePath) { this.servicePath = servicePath; }
  public void enableOption(String option) { this.option = option; }
  public void setSelect(SelectStatement select) { this.select = select; }
}
