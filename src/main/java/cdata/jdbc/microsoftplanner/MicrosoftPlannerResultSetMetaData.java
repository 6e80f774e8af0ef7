package cdata.jdbc.microsoftplanner;

import PriviRo.rfc;
import PriviRo.umb;
import PriviRo.vgb;
import PriviRo.yfc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Adds no behaviour of its own; its package-private constructor means only code in this package
 * creates instances.
 */
public class MicrosoftPlannerResultSetMetaData extends yfc implements ResultSetMetaData {
  MicrosoftPlannerResultSetMetaData(rfc connection, vgb[] columns, umb queryinfo) throws SQLException {
    super(connection, columns, queryinfo);
  }
}
