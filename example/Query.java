import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

/** Runs one statement through the driver and prints its rows: java -cp ... example/Query.java URL SQL */
public class Query {
  public static void main(String[] args) throws Exception {
    try (Connection conn = DriverManager.getConnection(args[0]); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(args[1])) {
      ResultSetMetaData md = rs.getMetaData();
      StringBuilder header = new StringBuilder();
      for (int i = 1; i <= md.getColumnCount(); i++) {
        header.append(i > 1 ? " | " : "").append(md.getColumnName(i)).append(" (").append(md.getColumnTypeName(i)).append(')');
      }
      System.out.println(header);
      while (rs.next()) {
        StringBuilder row = new StringBuilder();
        for (int i = 1; i <= md.getColumnCount(); i++) {
          row.append(i > 1 ? " | " : "").append(rs.getObject(i));
        }
        System.out.println(row);
      }
    }
  }
}
