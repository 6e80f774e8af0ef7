/*
 * Supplies the driver's JDBC ResultSetMetaData type; every metadata method is inherited from
 * BaseMetaData.
 */
package cdata.jdbc.microsoftplanner;

import PriviRo.BaseConnection;
import PriviRo.BaseMetaData;
import PriviRo.QueryInfo;
import PriviRo.ResultColumn;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class MicrosoftPlannerResultSetMetaData extends BaseMetaData implements ResultSetMetaData {
  /**
   * Package-private, so only classes in this package can build one; the connection, columns and
   * query info go straight to BaseMetaData.
   */
  MicrosoftPlannerResultSetMetaData(BaseConnection connection, ResultColumn[] columns, QueryInfo queryinfo) throws SQLException {
    super(connection, columns, queryinfo);
  }
}
