/*
 * Turns the WHERE into filter nodes in prepare, and the later calls read those nodes to choose a
 * request path and to decide whether to batch or to read details through the task list. prepare
 * must run first, because the node list stays null until then. Filter values are URL-encoded
 * before they go into a path.
 */
package PriviRo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a WHERE into filter nodes and builds the Graph path that they ask for, the most specific
 * node first. The options set on it are kept for the query; Graph's Planner paths take no $filter.
 */
public class PlannerQueryBuilder {
  private final Criteria where;
  private final String entity;
  /**
   * Null until prepare; requiresBatch, expandsDetails and buildRequestUrl all read it.
   */
  private List<FilterNode> nodes;
  private final Map<String, Object> options = new HashMap<>();

  public PlannerQueryBuilder(Criteria where, String entity, TableInfo table) {
    this.where = where;
    this.entity = entity;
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
      // The operator must match exactly, while the column's ending is matched in any case, so
      // PlanId IN (...) or Id IN (...) asks for a batch and Title IN (...) does not.
      if (node.operator.equals("IN") && node.column.toLowerCase().endsWith("id")) {
        return true;
      }
    }
    return false;
  }

  /** TaskDetails without an Id are read through the task list. */
  public boolean expandsDetails() {
    // Uses the entity given at construction, not the one later passed to buildRequestUrl.
    return StringUtil.equalsIgnoreCase(entity, "TaskDetails") && value("Id") == null;
  }

  public String getUrlType() {
    return "entityhref";
  }

  public String getFilterText() {
    return "";
  }

  private String value(String column) {
    // Null when FilterNode finds no value for the column, else the value URL-encoded for a path
    // segment.
    String value = FilterNode.valueOf(nodes, column);
    return value == null ? null : StringUtil.urlEncode(value);
  }

  /** The path of the request under Graph's base URL. */
  public String buildRequestUrl(String entity, PropertyMap parameters) {
    String id = value("Id");
    // Switches on the argument's lowercase form, so Plans and plans go the same way; any entity
    // not named here is treated as a task entity.
    switch (entity.toLowerCase()) {
      case "plans":
        // An Id wins over a GroupId; WHERE GroupId = 'g1' gives groups/g1/planner/plans, and with
        // neither the path is me/planner/plans.
        return id != null ? "planner/plans/" + id : value("GroupId") != null ? "groups/" + value("GroupId") + "/planner/plans" : "me/planner/plans";
      case "groups":
      case "users":
        return entity.toLowerCase() + (id != null ? "/" + id : "");
      default:
        if (id != null) {
          // With Id 't1', TaskDetails gives planner/tasks/t1/details and any other task entity
          // gives planner/tasks/t1.
          return "planner/tasks/" + id + (StringUtil.equalsIgnoreCase(entity, "TaskDetails") ? "/details" : "");
        }
        // Without an Id the first container found wins, in the order BucketId, PlanId, UserId;
        // WHERE PlanId = 'p1' AND UserId = 'u1' gives planner/plans/p1/tasks.
        return value("BucketId") != null ? "planner/buckets/" + value("BucketId") + "/tasks"
            : value("PlanId") != null ? "planner/plans/" + value("PlanId") + "/tasks"
            : value("UserId") != null ? "users/" + value("UserId") + "/planner/tasks" : "me/planner/tasks";
    }
  }

  public void setSupportsLike(boolean value) { options.put("supportsLike", value); }
  public void setKeyColumns(String[] value) { options.put("keyColumns", value); }
  public void setUseGmt(boolean value) { options.put("useGmt", value); }
  public void setConvertToGmt(boolean value) { options.put("convertToGmt", value); }
  public void setDateFormat(String value) { options.put("dateFormat", value); }
  public void setTimeFormat(String value) { options.put("timeFormat", value); }
  public void setFormat(String value) { options.put("format", value); }
  public void setSupportsFormulas(boolean value) { options.put("supportsFormulas", value); }
  public void setSupportsGetOnKeyFilter(boolean value) { options.put("supportsGetOnKeyFilter", value); }
  public void setTableKind(String value) { options.put("tableKind", value); }
  public void setCollectionFilterMode(String value) { options.put("collectionFilterMode", value); }
  public void setColumnDefinitions(ColumnInfo[] value) { options.put("columnDefinitions", value); }
  public void setMaxRows(String value) { options.put("maxRows", value); }
  public void setServiceRoot(String value) { options.put("serviceRoot", value); }
  public void setServicePath(String value) { options.put("servicePath", value); }
  public void enableOption(String value) { options.put("option", value); }
  public void setSelect(SelectStatement value) { options.put("select", value); }
}
