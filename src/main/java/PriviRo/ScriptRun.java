/*
 * Does all its work in the constructor: it finds and parses the script, settles the inputs from
 * rsb:info, walks the script to collect pushed rows, and projects them into the columns and rows
 * the getters return. The item map carries inputs and rsb:set values through the walk, while
 * source, pushed, columns and rows are filled in that order. The select op pages through
 * PlannerTableQuery; the other ops answer metadata and sign-in requests or call Graph directly.
 */
package PriviRo;

import java.io.StringReader;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * One run of a script of the registry: SELECT ... FROM T runs T.rsd, or sys_data.rsd with the input
 * Table=T; EXEC name runs name.rsb. The rows the script pushes are then filtered by the WHERE,
 * projected onto the select list and capped at maxRows.
 */
public class ScriptRun {
  /**
   * Default scope for the sign-in URL and the token request when the input names no Scope; the
   * next is the admin-consent default.
   */
  private static final String USER_SCOPE = "offline_access https://graph.microsoft.com/User.ReadBasic.All";
  private static final String ADMIN_SCOPE = "offline_access https://graph.microsoft.com/Group.Read.All https://graph.microsoft.com/User.ReadBasic.All https://graph.microsoft.com/User.Read.All";

  private final PlannerConnection connection;
  private final SqlQuery query;
  private final int maxRows;
  /**
   * Columns the pushed rows may carry: from the schema for a table without its own script, else
   * from rsb:info, else inferred from the rows.
   */
  private final List<ResultColumn> source = new ArrayList<>();
  /**
   * Rows pushed by the script, before the WHERE, the select list and maxRows apply.
   */
  private final List<PropertyMap> pushed = new ArrayList<>();
  private final List<ResultColumn> columns = new ArrayList<>();
  private final List<ResultRow> rows = new ArrayList<>();
  private final QueryInfo info;

  public ScriptRun(PlannerConnection connection, SqlQuery query, int maxRows) throws ProviderException {
    this.connection = connection;
    this.query = query;
    this.maxRows = maxRows;
    // Case-insensitive, so an input given as planid is found by a script asking for PlanId.
    PropertyMap item = PropertyMap.caseInsensitive();
    item.setAll(query.getParameters());
    // SELECT * FROM Tasks looks for Tasks.rsd; EXEC Foo looks for Foo.rsb.
    String name = query.isProcedure() ? query.getProcedureName() + ".rsb" : query.getSelect().getTableName() + ".rsd";
    info = query.isProcedure() ? new QueryInfo(query.getProcedureName(), PlannerSchema.SCHEMA, null) : query.getSelect().getTable();
    String script;
    try {
      script = ScriptRegistry.getDefault().getScript(name);
      // Only a table falls back to sys_data.rsd; the Table input names the table for that script,
      // and the columns come from the resolved table.
      if (script == null && !query.isProcedure()) {
        item.set("Table", info.getName());
        source.addAll(TableResolver.getTable(connection.getProperties(), null, item, info.getSchema(), info.getName(), true).getColumns());
        script = ScriptRegistry.getDefault().getScript("sys_data.rsd");
      }
    } catch (CacheLookupException e) {
      throw new ProviderException(e.getMessage());
    }
    if (script == null) {
      throw new ProviderException("The procedure " + query.getProcedureName() + " does not exist.");
    }
    Element root;
    try {
      root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(script))).getDocumentElement();
    } catch (Exception e) {
      throw new ProviderException("The script " + name + " could not be read: " + e.getMessage());
    }
    // True when no table columns were resolved, as with a table's own script or a procedure; only
    // then do rsb:info's attr and output elements declare columns.
    boolean declared = source.isEmpty();
    // Only top-level rsb:info elements are read, all before the walk, so defaults and required
    // inputs are settled before any op runs.
    for (Element e : children(root)) {
      if (e.getTagName().equals("rsb:info")) {
        readInfo(e, item, declared);
      }
    }
    run(root, item);
    // With no declared columns, every key in a pushed row becomes a VARCHAR column of size 2000,
    // in first-seen order: rows {a, b} then {b, c} give a, b, c. Keys of rows built by row() or
    // taken from the item are lowercase.
    if (source.isEmpty()) {
      for (PropertyMap row : pushed) {
        for (String key : row.keys()) {
          if (column(source, key) == null) {
            source.add(new ResultColumn(key, Types.VARCHAR, 2000, null));
          }
        }
      }
    }
    project();
  }

  public ResultColumn[] getColumns() {
    return columns.toArray(new ResultColumn[0]);
  }

  public List<ResultRow> getRows() {
    return rows;
  }

  public QueryInfo getQueryInfo() {
    return info;
  }

  private static List<Element> children(Element parent) {
    List<Element> list = new ArrayList<>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        list.add((Element) n);
      }
    }
    return list;
  }

  private static ResultColumn column(List<ResultColumn> list, String name) {
    for (ResultColumn c : list) {
      if (c.getName().equalsIgnoreCase(name)) {
        return c;
      }
    }
    return null;
  }

  /** The result columns (attr, output; a table's come from the schema) and the inputs: defaults, required ones and value lists. */
  private void readInfo(Element infoElement, PropertyMap item, boolean declared) throws ProviderException {
    for (Element e : children(infoElement)) {
      String name = e.getAttribute("name");
      if ((e.getTagName().equals("attr") || e.getTagName().equals("output")) && declared) {
        String type = e.getAttribute("xs:type");
        // Drops '#' from the name; an xs:type of boolean gives BOOLEAN, any type starting with int
        // gives INTEGER, and anything else gives VARCHAR, with 2000 as the default size.
        source.add(new ResultColumn(name.replace("#", ""), type.equals("boolean") ? Types.BOOLEAN : type.startsWith("int") ? Types.INTEGER : Types.VARCHAR,
            StringUtil.toInt(e.getAttribute("columnsize"), 2000), info.getName()));
      } else if (e.getTagName().equals("input") && !name.equals("*")) {
        String value = item.get(name);
        // The default is applied before the required check, so a required input that has a default
        // never fails.
        if (value == null && e.hasAttribute("default")) {
          item.set(name, value = e.getAttribute("default"));
        }
        if (value == null && StringUtil.toBoolean(e.getAttribute("required"), false)) {
          throw new ProviderException("The input " + name + " is required.");
        }
        if (value != null && e.hasAttribute("values")) {
          boolean listed = false;
          // The list is split on commas and compared ignoring case: values="a,b" accepts B and
          // rejects c.
          for (String allowed : StringUtil.tokenize(e.getAttribute("values"), true, ",")) {
            listed |= allowed.equalsIgnoreCase(value);
          }
          if (!listed) {
            throw new ProviderException("The value '" + value + "' of the input " + name + " is not one of: " + e.getAttribute("values"));
          }
        }
      }
    }
  }

  private void run(Element parent, PropertyMap item) throws ProviderException {
    for (Element e : children(parent)) {
      switch (e.getTagName()) {
        case "rsb:set":
          // Sets a literal value after stripping a leading _input., so attr="_input.Top" sets Top
          // in the item.
          item.set(e.getAttribute("attr").replaceFirst("^_input\\.", ""), e.getAttribute("value"));
          break;
        case "rsb:call":
          // Runs the op with the current item, then runs the call's children once per result row
          // with that row as their item; an op that returns no rows skips the children.
          for (PropertyMap result : op(e.getAttribute("op"), item)) {
            run(e, result);
          }
          break;
        case "rsb:push":
          if (e.hasAttribute("op")) {
            // With an op, its rows are pushed; without one, the current item object itself is
            // pushed, and inside an rsb:call that item is the op's row.
            pushed.addAll(op(e.getAttribute("op"), item));
          } else {
            pushed.add(item);
          }
          break;
        case "rsb:script":
          // Only GET script blocks run; the children of any other method are skipped.
          if (e.getAttribute("method").equalsIgnoreCase("GET")) {
            run(e, item);
          }
          break;
        default:
      }
    }
  }

  /** Applies the WHERE (a name that is no result column filters nothing), the select list and maxRows. */
  private void project() throws ProviderException {
    // A procedure selects every source column; a table query rewrites its select list and expands
    // * into the source columns in source order.
    List<SelectColumn> select = new ArrayList<>();
    if (query.isProcedure()) {
      for (ResultColumn c : source) {
        select.add(new SelectColumn(c.getName(), null));
      }
    } else {
      try {
        for (SelectColumn c : new ExpressionRewriter().transform(query.getSelect().getColumns())) {
          if (c.getName().equals("*")) {
            for (ResultColumn s : source) {
              select.add(new SelectColumn(s.getName(), null));
            }
          } else {
            select.add(c);
          }
        }
      } catch (Exception e) {
        throw new ProviderException(StringUtil.getMessage(e));
      }
    }
    for (SelectColumn c : select) {
      ResultColumn s = c instanceof FunctionColumn ? null : column(source, c.getName());
      if (c instanceof FunctionColumn) {
        FunctionColumn f = (FunctionColumn) c;
        // The type is text of size 2000 when the first argument is the literal ||, else DOUBLE of
        // size 0.
        boolean text = f.getArguments().size() > 0 && f.getArguments().get(0) instanceof Literal && ((Literal) f.getArguments().get(0)).getValue().equals("||");
        columns.add(new ResultColumn(c.hasAlias() ? c.getAlias() : c.getName(), text ? Types.VARCHAR : Types.DOUBLE, text ? 2000 : 0, null));
      } else if (s == null) {
        throw new ProviderException("The column " + c.getName() + " does not exist in " + info.getName() + ".");
      } else {
        // An alias gives a renamed copy with the source's type, size and table. columns and select
        // grow together, so index i matches in both lists.
        columns.add(c.hasAlias() ? new ResultColumn(c.getAlias(), s.getSqlType(), s.getSize(), s.getTable()) : s);
      }
    }
    Criteria where = query.isProcedure() ? null : query.getSelect().getWhere();
    for (PropertyMap row : pushed) {
      Function<String, Object> values = name -> {
        ResultColumn c = column(source, name);
        // Source columns are typed by toValue, so an INTEGER column's text 50 becomes Integer 50;
        // any other name yields Expression.UNKNOWN.
        return c == null ? Expression.UNKNOWN : c.toValue(row.get(name));
      };
      // Because && binds first, a row is skipped once maxRows rows are kept (0 or less means no
      // cap), or when the WHERE gives anything but Boolean.TRUE, null included.
      if (maxRows > 0 && rows.size() >= maxRows || where != null && !Boolean.TRUE.equals(((Expression) where).eval(values))) {
        continue;
      }
      Object[] result = new Object[select.size()];
      for (int i = 0; i < result.length; i++) {
        // Each select entry is evaluated on the row and converted to the matching column's type.
        result[i] = columns.get(i).toValue(select.get(i).eval(values));
      }
      rows.add(new ResultRow(result));
    }
  }

  private static PropertyMap row(String... namesAndValues) {
    PropertyMap row = PropertyMap.caseInsensitive();
    // Takes names and values in pairs, so an odd count throws ArrayIndexOutOfBoundsException; a
    // null value leaves its name out, and get then returns null.
    for (int i = 0; i < namesAndValues.length; i += 2) {
      if (namesAndValues[i + 1] != null) {
        row.set(namesAndValues[i], namesAndValues[i + 1]);
      }
    }
    return row;
  }

  private List<PropertyMap> op(String name, PropertyMap item) throws ProviderException {
    List<PropertyMap> out = new ArrayList<>();
    String table = item.get("TableName");
    switch (name) {
      case "msplanneradoSelect":
        return select(item);
      case "msplanneradoListTables":
        for (TableInfo t : PlannerSchema.tables.values()) {
          out.add(row("Id", t.getName(), "SchemaName", t.getSchema(), "CatalogName", t.getSchema(), "TableType", "TABLE", "TableName", t.getName()));
        }
        return out;
      case "msplanneradoListViews":
        return out;
      case "msplanneradoListColumns":
      // Both walk the same columns: ListColumns gives one row per column, while coreListIndexes
      // gives only key columns, each as part of PrimaryKey; TaskDetails yields Id and ChecklistId.
      case "coreListIndexes":
        for (TableInfo t : PlannerSchema.tables.values()) {
          if (table != null && !table.equalsIgnoreCase(t.getName())) {
            continue;
          }
          for (ColumnInfo c : t.getColumns()) {
            if (name.equals("msplanneradoListColumns")) {
              out.add(row("TableName", t.getName(), "ColumnName", c.getName(), "IsKey", "" + c.isKey(), "SystemDataType", c.getTypeName(), "IsReadOnly", "true", "Description", ""));
            } else if (c.isKey()) {
              out.add(row("IndexName", "PrimaryKey", "ColumnName", c.getName(), "CatalogName", t.getSchema(), "SchemaName", t.getSchema(), "TableName", t.getName(),
                  "IsUnique", "true", "IsPrimary", "true", "Type", c.getTypeName(), "SortOrder", "A"));
            }
          }
        }
        return out;
      case "msplanneradoGetOAuthAuthorizationURL":
        // Null inputs such as a missing State drop out of the query string, since form skips null
        // values.
        out.add(row("URL", GraphSettings.loginUrl + "common/oauth2/v2.0/authorize?" + form("client_id", connection.get("OAuthClientId"), "response_type", "code",
            "redirect_uri", item.get("CallbackUrl"), "scope", StringUtil.coalesce(item.get("Scope"), USER_SCOPE), "state", item.get("State"),
            "prompt", StringUtil.coalesce(item.get("Prompt"), "select_account"))));
        return out;
      case "msplanneradoGetAdminOAuthAuthorizationURL":
        out.add(row("URL", GraphSettings.loginUrl + "common/v2.0/adminconsent?" + form("client_id", connection.get("OAuthClientId"),
            "redirect_uri", item.get("CallbackUrl"), "scope", StringUtil.coalesce(item.get("Scope"), ADMIN_SCOPE), "state", item.get("State"))));
        return out;
      case "msplanneradoTestConnection":
        request("GET", GraphSettings.baseUrl + "me", null);
        return out;
      case "msplanneradoGetOAuthAccessToken":
        // GrantType REFRESH in any case sends the refresh token; otherwise Verifier is sent as the
        // code together with the redirect URI, which the refresh grant leaves out.
        boolean refresh = StringUtil.equalsIgnoreCase(item.get("GrantType"), "REFRESH");
        PropertyMap token = request("POST", GraphSettings.loginUrl + "common/oauth2/v2.0/token", form("client_id", connection.get("OAuthClientId"),
            "client_secret", connection.get("OAuthClientSecret"), "grant_type", refresh ? "refresh_token" : "authorization_code",
            refresh ? "refresh_token" : "code", refresh ? item.get("OAuthRefreshToken") : item.get("Verifier"),
            "redirect_uri", refresh ? null : item.get("CallbackUrl"), "scope", StringUtil.coalesce(item.get("Scope"), USER_SCOPE)),
            "Content-Type", "application/x-www-form-urlencoded").get(0);
        out.add(row("OAuthAccessToken", token.get("access_token"), "OAuthRefreshToken", token.get("refresh_token"), "ExpiresIn", token.get("expires_in")));
        return out;
      case "msplanneradoUpdateBoardFormats":
        // GET the format for its etag, PATCH it with If-Match, and give what the answer holds at root.
        String url = GraphSettings.baseUrl + "planner/tasks/" + StringUtil.urlEncode(item.get("TaskId")) + item.get("restOfUrl");
        // root must start with /json/. For root /json/Hints/, at is Hints/ and prefix is hints_,
        // the PATCH targets /json/Hints/ plus the UserId, and an answer key hints_u1 comes back as
        // u1. For root /json/Rank, only a key equal to rank is kept, under the name Rank.
        String root = item.get("root"), at = root.substring("/json/".length()), prefix = at.replace('/', '_').toLowerCase();
        JsonBuilder patch = new JsonBuilder();
        patch.set(root.endsWith("/") ? root + item.get("UserId") : root, item.get("OrderHint"), JsonType.STRING);
        // The inner GET runs first, as an argument, so the PATCH carries the task's current etag
        // in If-Match; return=representation asks for the updated object in the answer.
        PropertyMap answer = request("PATCH", url, patch.toString(), "Content-Type", "application/json", "Prefer", "return=representation",
            "If-Match", request("GET", url, null).get(0).get("@odata.etag")).get(0);
        PropertyMap format = row();
        for (String key : answer.keys()) {
          if (root.endsWith("/") ? key.startsWith(prefix) : key.equals(prefix)) {
            format.set(root.endsWith("/") ? key.substring(prefix.length()) : at, answer.get(key));
          }
        }
        out.add(format);
        return out;
      case "coreClearMetadataCache":
        connection.getCache().clear();
        return out;
      case "coreInstallLicense":
        // The licence server's stand-in: it refuses every request.
        throw new ProviderException("The license server refused to install the license.");
      default:
        throw new ProviderException("The operation " + name + " is not supported.");
    }
  }

  /** One request to Graph or the sign-in, with the connection's token; the answer's rows. */
  private List<PropertyMap> request(String method, String url, String body, String... headers) throws ProviderException {
    // The token comes from the connection on every call, and row() leaves out a null body.
    PropertyMap props = row("url", url, "httpmethod", method, "postdata", body, "OAuthAccessToken", connection.get("OAuthAccessToken"));
    for (int i = 0; i < headers.length; i += 2) {
      // Names and values are added rather than set, so each header's name and value sit at
      // matching positions; the headers must come in pairs.
      props.add("header:name", headers[i]);
      props.add("header:value", headers[i + 1]);
    }
    return new FetchOperation().run(props);
  }

  private static String form(String... namesAndValues) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < namesAndValues.length; i += 2) {
      if (namesAndValues[i + 1] != null) {
        // Values are URL-encoded and names are not, and null values are skipped: form("a", "1",
        // "b", null, "c", "2") gives a=1&c=2.
        sb.append(sb.length() == 0 ? "" : "&").append(namesAndValues[i]).append('=').append(StringUtil.urlEncode(namesAndValues[i + 1]));
      }
    }
    return sb.toString();
  }

  /**
   * Runs a PlannerTableQuery, then again for each next-page link it leaves, until none is left or
   * maxRows is reached. A throttled run is tried again after its Retry-After, without its rows.
   */
  private List<PropertyMap> select(PropertyMap item) throws ProviderException {
    // One list serves all pages and is handed to every RequestContext, so rows a run adds to the
    // context's result list land here.
    List<PropertyMap> result = new ArrayList<>();
    // The runs leave next-page links here, and poll takes them in the order they were added.
    PageProvider pages = new PageProvider();
    String next = null;
    do {
      for (int attempt = 1; ; attempt++) {
        // Marks the rows from earlier pages; the rows a throttled attempt added after this mark
        // are cleared, so a retried page is not counted twice.
        int mark = result.size();
        RequestContext request = new RequestContext(connection, query, item, result, pages, maxRows);
        if (next != null) {
          request.getProperties().set("rows@next", next);
        }
        try {
          new PlannerTableQuery().prepareQuery(request);
          break;
        } catch (RetryableException e) {
          // At most three attempts per page; the third throttle is thrown to the caller.
          if (attempt == 3) {
            throw e;
          }
          result.subList(mark, result.size()).clear();
          try {
            Thread.sleep(e.getRetryAfter());
          } catch (InterruptedException interrupted) {
            throw new ProviderException("Interrupted while waiting to retry.");
          }
        }
      }
    } while ((maxRows <= 0 || result.size() < maxRows) && (next = pages.poll()) != null);
    return result;
  }
}
