/*
 * Test helper that starts the node server from stubs/graph.js once, on first use of the class, and
 * points the driver at it through system properties. Its query methods open a new connection for
 * every statement. The other helpers format rows, capture error messages and post throttle
 * requests.
 */
package PriviRo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** Starts the stand-in from stubs/ (page size 2) once for the test run, and runs queries through DriverManager. */
final class Graph {
  static final String BASE;

  static {
    try {
      // Error output is merged into standard output, so the first line read may also be an error
      // message. If that line lacks the expected URL, the substring fails and the class cannot
      // load.
      Process node = new ProcessBuilder("node", "stubs/graph.js", "0", "2").redirectErrorStream(true).start();
      // The shutdown hook stops the node process when the JVM exits.
      Runtime.getRuntime().addShutdownHook(new Thread(node::destroy));
      String started = new BufferedReader(new InputStreamReader(node.getInputStream())).readLine();
      // BASE runs from "http" up to, but not including, "v1.0/", so it ends with "/".
      BASE = started.substring(started.indexOf("http"), started.indexOf("v1.0/"));
      System.setProperty("graph.url", BASE + "v1.0/");
      System.setProperty("login.url", BASE);
    } catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  static ResultSet query(String sql, String settings) throws SQLException {
    // settings is appended after the default token, and ProcedureTest relies on a later
    // OAuthAccessToken taking effect.
    Statement st = DriverManager.getConnection("jdbc:microsoftplanner:OAuthClientId=cid;OAuthAccessToken=token-megan;" + settings).createStatement();
    return st.executeQuery(sql);
  }

  /** Each row as its values joined by '|'. */
  static List<String> rows(String sql, String settings) throws SQLException {
    ResultSet rs = query(sql, settings);
    List<String> rows = new ArrayList<>();
    while (rs.next()) {
      StringBuilder sb = new StringBuilder();
      for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
        // A null column value is appended as the text "null".
        sb.append(i > 1 ? "|" : "").append(rs.getString(i));
      }
      rows.add(sb.toString());
    }
    return rows;
  }

  static List<String> rows(String sql) throws SQLException {
    return rows(sql, "");
  }

  static void throttle(String path) throws Exception {
    java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(BASE + "throttle").openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    // getResponseCode makes sure the POST is actually sent before returning.
    c.getOutputStream().write(path.getBytes());
    c.getResponseCode();
  }

  static String error(String sql, String settings) {
    try {
      rows(sql, settings);
      return null;
    } catch (SQLException e) {
      // Returns null on success, so a test can assert that a statement passed.
      return e.getMessage();
    }
  }
}
