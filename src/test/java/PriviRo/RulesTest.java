/*
 * Tests the rules beneath the scripts directly: JSON-to-row mapping, holding each row until the
 * next one arrives, URL choice in the query builder, and how connection settings become request
 * properties.
 */
package PriviRo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** The rules under the jobs: the rows engine, one-behind rows, the query builder and the connection settings. */
public class RulesTest {
  private static PropertyMap map(String... namesAndValues) {
    PropertyMap map = new SecurePropertyMap();
    for (int i = 0; i < namesAndValues.length; i += 2) {
      // add is used so that repeated names such as setcustompaths accumulate.
      map.add(namesAndValues[i], namesAndValues[i + 1]);
    }
    return map;
  }

  @Test
  public void rowsEngineFollowsPathsFlattensAndMaps() {
    PropertyMap props = map("setcustompaths", "/json/value/", "setcustompaths", "/json/value/assignments/*/", "setrepeatnameelementmap", "true",
        "repeatnameelementmap:path", "value/assignments/*", "repeatnameelementmap:name", "who", "elementmap:path", "[@odata.context]", "elementmap:name", "ctx");
    JsonHandler handler = new JsonHandler(props);
    String json = "{\"@odata.context\":\"c\",\"@odata.nextLink\":\"n\",\"value\":[{\"id\":\"t1\",\"Cat\":{\"A\":true,\"B\":{\"C\":\"x\"}},"
        + "\"assignments\":{\"u1\":{\"at\":\"1\"},\"u2\":{\"id\":\"own\"}}},{\"id\":\"t2\",\"assignments\":{}}]}";
    // Each value element gives a row, and each assignments entry gives a row carrying its parent's
    // fields plus the entry key in "who". An element with empty assignments yields one row. Nested
    // objects are flattened with "_" (Cat.B.C becomes cat_b_c), the next link becomes
    // meta:nextpage, and the context is mapped to ctx.
    new StreamParser(new ByteArrayInputStream(json.getBytes()), handler, 8192, 16, false).drain();
    List<String> rows = new ArrayList<>();
    for (PropertyMap row : handler.getRows()) {
      rows.add(String.join(" ", row.keys()) + " " + row.getAll("id") + row.getAll("cat_b_c") + row.getAll("who"));
    }
    // In the u2 row the entry's own id replaces the parent's, so id reads "own".
    assertEquals(List.of("id cat_a cat_b_c at meta:nextpage ctx who [t1][x][u1]", "cat_a cat_b_c id meta:nextpage ctx who [own][x][u2]",
        "id meta:nextpage ctx [t2][][]"), rows);
  }

  @Test
  public void rowsAreHandledOneBehind() throws Exception {
    List<PropertyMap> result = new ArrayList<>();
    RequestContext request = new RequestContext(new PlannerConnection(map()), null, map(), result, new PageProvider(), 0);
    ODataQuery query = new ODataQuery() {
      @Override public void executeSearch(RequestContext r) { }
      @Override public String buildUrl(String baseUrl, String urlType) { return baseUrl; }
    };
    query.initialize(request);
    query.setTable(PlannerSchema.tables.get("Users"));
    request.setColumnValue("Mail", "m1");
    // The first row is held, so nothing is emitted yet.
    query.handleResponse(map("id", "u1"));
    assertTrue(result.isEmpty());
    request.setColumnValue("Mail", "m2");
    query.extraValues.put("DisplayName", "held");
    query.handleResponse(map("id", "u2", "error_message", "Bad row"));
    // u1 comes out with the Mail that was set when it arrived (m1, not m2), plus the extra value
    // set before the next row.
    assertEquals("u1|m1|held", result.get(0).get("Id") + "|" + result.get(0).get("Mail") + "|" + result.get(0).get("DisplayName"));
    try {
      // The held error row is raised only when the row after it arrives.
      query.handleResponse(map("id", "u3"));
      throw new AssertionError("the error row passed");
    } catch (ProviderException e) {
      assertEquals("Bad row", e.getMessage());
    }
  }

  private static PlannerQueryBuilder builder(String table, String where) throws Exception {
    PlannerQueryBuilder qb = new PlannerQueryBuilder(new SqlQuery("SELECT * FROM " + table + " WHERE " + where).getSelect().getWhere(), table, null);
    qb.prepare(null);
    return qb;
  }

  @Test
  public void queryBuilderTakesTheMostSpecificNode() throws Exception {
    // With AND, the most specific key, Id, picks the URL. With OR no single key applies, so the
    // plans of the current user are used.
    assertEquals("planner/plans/p", builder("Plans", "GroupId = 'g' AND Id = 'p'").buildRequestUrl("Plans", null));
    assertEquals("me/planner/plans", builder("Plans", "GroupId = 'g' OR Id = 'p'").buildRequestUrl("Plans", null));
    assertEquals("planner/buckets/b/tasks", builder("Tasks", "PlanId = 'p' AND BucketId = 'b'").buildRequestUrl("Tasks", null));
    // The user id is URL-encoded with %20 for the space.
    assertEquals("users/a%20b/planner/tasks", builder("TaskAssignments", "UserId = 'a b'").buildRequestUrl("TaskAssignments", null));
    // An IN on Id needs a batch request, while an IN on another column does not.
    assertTrue(builder("Tasks", "Id IN ('a', 'b')").requiresBatch());
    assertFalse(builder("Tasks", "Title IN ('a', 'b')").requiresBatch());
  }

  @Test
  public void connectionCookiesAndTokenReachTheRequest() throws Exception {
    PropertyMap settings = map("_persist_cookie", "a=b=c\r\nnone\r\nd=e", "_persist_sapbotoken", "sap", "OAuthAccessToken", "tok");
    RequestContext request = new RequestContext(new PlannerConnection(settings), null, map(), new ArrayList<>(), new PageProvider(), 0);
    new PlannerTableQuery().initialize(request);
    PropertyMap props = request.getProperties();
    // _persist_cookie is split into lines, each line at its first '='. "a=b=c" gives a and "b=c",
    // and the line "none", which has no '=', is dropped.
    assertEquals(List.of("a", "d"), props.getAll("cookiename#"));
    assertEquals(List.of("b=c", "e"), props.getAll("cookievalue#"));
    assertEquals("X-SAP-LogonToken|sap|tok", props.get("header:name") + "|" + props.get("header:value") + "|" + props.get("OAuthAccessToken"));
    settings.set("authcookie", "x=1");
    request = new RequestContext(new PlannerConnection(settings), null, map(), new ArrayList<>(), new PageProvider(), 0);
    new PlannerTableQuery().initialize(request);
    // Once authcookie is set, it is passed through and no cookie pairs are added.
    assertEquals("x=1|[]", request.getProperties().get("authcookie") + "|" + request.getProperties().getAll("cookiename#"));
  }
}
