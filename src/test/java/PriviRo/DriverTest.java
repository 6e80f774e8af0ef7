/*
 * Runs statements through DriverManager against the system tables and the scripts that need no
 * network, and checks the packet writer directly. Rows come back from Graph as their values joined
 * by '|', so each expected string lists one row's columns.
 */
package PriviRo;

import static PriviRo.Graph.error;
import static PriviRo.Graph.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.List;
import org.junit.Test;

/** The start and the scripts that need no network, through DriverManager. */
public class DriverTest {
  @Test
  public void sysTablesListsTheSixTables() throws Exception {
    assertEquals(List.of("Groups", "Plans", "TaskAssignments", "TaskDetails", "Tasks", "Users"), rows("SELECT TableName FROM sys_tables"));
  }

  @Test
  public void sysTableColumnsTakesTableNameAsInputAndGivesTypedMetadata() throws Exception {
    List<String> rows = rows("SELECT ColumnName, IsKey FROM sys_tablecolumns WHERE TableName = 'Tasks'");
    // The WHERE equality becomes the TableName input, and the Tasks table gives 13 column rows
    // with the key column Id first.
    assertEquals(13, rows.size());
    assertEquals("Id|true", rows.get(0));
    // Without a WHERE the metadata still reports two columns, with IsKey typed BOOLEAN.
    ResultSetMetaData md = Graph.query("SELECT ColumnName, IsKey FROM sys_tablecolumns", "").getMetaData();
    assertEquals(2, md.getColumnCount());
    assertEquals("IsKey", md.getColumnName(2));
    assertEquals(Types.BOOLEAN, md.getColumnType(2));
  }

  @Test
  public void sysIndexesFiltersOnTableName() throws Exception {
    assertEquals(List.of("PrimaryKey|Id|Plans"), rows("SELECT IndexName, ColumnName, TableName FROM sys_indexes WHERE TableName = 'Plans'"));
  }

  @Test
  public void authorizationUrlsAreBuiltFromTheInputs() throws Exception {
    String url = rows("EXEC GetOAuthAuthorizationURL CallbackUrl = 'http://a', State = 'abc'").get(0);
    assertTrue(url, url.matches(Graph.BASE + "common/oauth2/v2.0/authorize\\?client_id=cid&response_type=code&redirect_uri=http%3A%2F%2Fa&scope=.*User.ReadBasic.All&state=abc.*"));
    url = rows("EXEC GetAdminConsentURL CallbackUrl = 'http://a'").get(0);
    assertTrue(url, url.matches(Graph.BASE + "common/v2.0/adminconsent\\?client_id=cid&redirect_uri=http%3A%2F%2Fa&scope=.*Group.Read.All.*"));
  }

  @Test
  public void procedureInputsAreChecked() {
    assertTrue(error("EXEC SYS_CLEARMETADATACACHE CacheType = 'Nope'", "").contains("not one of"));
    assertEquals("The input OAuthRefreshToken is required.", error("EXEC RefreshOAuthAccessToken", ""));
    assertEquals("The license server refused to install the license.", error("EXEC SYS_ACTIVATELICENSE ProductKey = 'k', FileLocation = 'f'", ""));
    assertTrue(error("UPDATE Tasks SET Title = 'x'", "").contains("Only SELECT and EXEC"));
    assertTrue(error("SELECT Nope FROM Plans", "").contains("Nope"));
  }

  @Test
  public void clearMetadataCacheEmptiesTheConnectionCache() throws Exception {
    PlannerConnection connection = new PlannerConnection(new PropertyMap());
    connection.getCache().put("labels", new LabelMap());
    // Runs the script directly on a connection, without DriverManager, so the cache can be
    // inspected afterwards.
    new ScriptRun(connection, new SqlQuery("EXEC SYS_CLEARMETADATACACHE CacheType = 'All'"), 0);
    assertTrue(connection.getCache().isEmpty());
  }

  @Test
  public void whereAndExpressionsAreEvaluatedAfterTheScript() throws Exception {
    // LIKE 'task%' matches Tasks, TaskDetails and TaskAssignments regardless of case. NOT IN then
    // removes two, and 'Task' || 'Tasks' gives TaskTasks.
    assertEquals(List.of("Tasks|TaskTasks"), rows("SELECT TableName, 'Task' || TableName AS N FROM sys_tables WHERE TableName LIKE 'task%' AND NOT TableName IN ('TaskDetails', 'TaskAssignments')"));
    // No table name is null, so the OR adds nothing to Plans.
    assertEquals(List.of("Plans"), rows("SELECT TableName FROM sys_tables WHERE TableName = 'Plans' OR TableName IS NULL"));
  }

  @Test
  public void scriptRegistryLooksUpFullNamesIgnoringCase() throws Exception {
    ScriptRegistry registry = ScriptRegistry.getDefault();
    // Lookups need the full file name with its .rsd suffix and ignore case. A bare name or null
    // gives null.
    assertTrue(registry.hasScript("sys_connect.rsd"));
    assertEquals(null, registry.getScript("sys_connect"));
    assertEquals(null, registry.getScript(null));
    assertEquals(16, registry.getScriptNames().length);
    assertTrue(ScriptRegistry.hasService("microsoftplanner"));
    assertEquals(0, ScriptRegistry.forService("other").getScriptNames().length);
  }

  @Test
  public void packetWriterPadsWritesTheHeaderAndChecksLimits() throws Exception {
    PacketWriter w = new PacketWriter(true);
    w.writePaddedString("ab", 4, "name");
    w.writePaddedLong(42, 5, "n");
    w.writeHeader();
    // The length counts only the 4 padded string bytes and the 5 number digits, not the header.
    assertEquals(9, w.getLength());
    assertEquals(0, new PacketWriter(false).getLength());
    // "ab" is padded with spaces to 4 bytes and 42 with zeros to "00042", after the header bytes.
    assertArrayEquals(new byte[] { 0x10, 0, 0, 13, 'a', 'b', ' ', ' ', '0', '0', '0', '4', '2' }, w.toByteArray());
    // The bytes are read as unsigned: 0x12, 0x34 gives 0x1234 = 4660, and two -1 bytes give 65535,
    // not -1.
    assertEquals(4660, PacketWriter.toUnsignedShort((byte) 0x12, (byte) 0x34));
    assertEquals(0xFFFF, PacketWriter.toUnsignedShort((byte) -1, (byte) -1));
    try {
      // 123456 needs six digits but only five are allowed, so a PacketException is expected.
      // Reaching the AssertionError means none was thrown.
      w.writePaddedLong(123456, 5, "n");
    } catch (PacketException e) {
      assertEquals("n value is too large.", e.getMessage());
      return;
    }
    throw new AssertionError("no PacketException");
  }
}
