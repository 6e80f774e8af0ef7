/*
 * Fills a case-insensitive catalog of tables and columns once, from compact column specs;
 * ScriptRun lists its tables, columns and keys.
 */
package PriviRo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The six Planner tables and their columns. */
public final class PlannerSchema {
  public static final String SCHEMA = "MicrosoftPlanner";
  /**
   * Case-insensitive, so Tasks and tasks find the same table, and iteration runs in alphabetical
   * order.
   */
  static final Map<String, TableInfo> tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  static {
    initialize();
  }

  /**
   * Each column is written Name[:type][!], the type being int, datetime or boolean (text when left
   * out) and ! marking a key column. Key columns carry other:reflectvalue where noted.
   */
  public static synchronized void initialize() {
    // The static block has already filled the map, so a later call returns here; synchronized
    // keeps two callers from filling it twice.
    if (!tables.isEmpty()) {
      return;
    }
    table("Plans", "Id!", "Title", "Owner", "GroupId", "CreatedDateTime:datetime");
    table("Tasks", "Id!", "PlanId", "BucketId", "Title", "PercentComplete:int", "Priority:int", "StartDateTime:datetime",
        "DueDateTime:datetime", "CompletedDateTime:datetime", "OrderHint", "Etag", "UserId", "Labels");
    table("TaskDetails", "Id!", "Description", "PreviewType", "ChecklistId!", "Title", "IsChecked:boolean");
    table("TaskAssignments", "Id!", "PlanId", "Title", "AssignedToUser!", "AssignedDateTime:datetime");
    table("Groups", "Id!", "DisplayName", "Description", "Mail");
    table("Users", "Id!", "DisplayName", "Mail", "UserPrincipalName");
  }

  private static void table(String name, String... specs) {
    List<ColumnInfo> columns = new ArrayList<>();
    for (String spec : specs) {
      // Tracing PercentComplete:int: there is no trailing !, so it is not a key, and the parts are
      // PercentComplete and int, giving Types.INTEGER. Id! becomes a VARCHAR key named Id.
      boolean key = spec.endsWith("!");
      String[] parts = spec.replace("!", "").split(":");
      String type = parts.length > 1 ? parts[1] : "";
      int sqlType = type.equals("int") ? Types.INTEGER : type.equals("datetime") ? Types.TIMESTAMP
          : type.equals("boolean") ? Types.BOOLEAN : Types.VARCHAR;
      Map<String, String> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      // Marks GroupId and UserId in every table, and Id only in TaskDetails.
      if (parts[0].equals("GroupId") || parts[0].equals("UserId") || (name.equals("TaskDetails") && parts[0].equals("Id"))) {
        properties.put("other:reflectvalue", "true");
      }
      if (parts[0].equals("Etag")) {
        // Records @odata.etag as the internal column name of the Etag column.
        properties.put("other:internalcolumnname", "@odata.etag");
      }
      columns.add(new ColumnInfo(name, parts[0], sqlType, key, properties));
    }
    tables.put(name, new TableInfo(name, columns));
  }
}
