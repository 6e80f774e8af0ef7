/*
 * Serves embedded script texts, grouped by service and looked up by script name. A static
 * initializer fills one shared table per service name when the class is first initialized.
 * forService and getDefault then hand out registry objects whose scripts field points at that
 * shared table, and the instance methods read through it. Service and script names are upper-cased
 * on every lookup, so matching ignores case as long as the stored keys are already upper-case. A
 * registry for an unknown service holds an empty table instead of failing.
 */
package PriviRo;

import java.util.Enumeration;
import java.util.Hashtable;

public class ScriptRegistry {

  /**
   * Maps each upper-cased service name to its table of script name to XML text. It is filled only
   * in the static block below and only read afterwards; Hashtable synchronizes each individual
   * call.
   */
  private static Hashtable<String, Hashtable<String, String>> scriptsByService = new Hashtable<String, Hashtable<String, String>>();

  /**
   * Table this registry reads from. It starts as a fresh empty table, which is what a registry for
   * an unknown service keeps. forService swaps in the shared per-service table, so every registry
   * for the same service reads the same object rather than a copy.
   */
  private Hashtable<String, String> scripts = new Hashtable<String, String>();

  static {
    // Runs once at class initialization, before any static method or constructor of this class can
    // be used, so lookups never see a partly filled map. The service table is registered before it
    // is filled; because the map holds a reference, the later puts are still visible through it.
    Hashtable<String, String> serviceTable;
    // Scratch holder for scripts that are assembled from pieces rather than written as a single
    // literal.
    String s = null;
    serviceTable = new Hashtable<String, String>();
    // The service key is upper-cased with the same call that hasService and forService apply to
    // their argument, so any capitalization of the name passed in finds this entry.
    scriptsByService.put("MicrosoftPlanner".toUpperCase(), serviceTable);
    // Script names are stored already upper-cased because getScript upper-cases only the name it
    // is asked for; a key stored as "Sys_Connect.rsd" could never match. Names ending in .RSD hold
    // table definitions with column attributes, while .RSB names hold procedures with inputs and
    // outputs. This one declares no columns and only calls the connection test operation.
    serviceTable.put("SYS_CONNECT.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">     <rsb:info title=\"Sys_Connect\" description=\"This is a system table that you can use to test a connection.\">     </rsb:info>     <rsb:call op=\"msplanneradoTestConnection\" /> </rsb:script>");
    // The table-data script is built from two appended pieces and then stored. The split falls
    // inside the whitespace of the last input element, so the joined text is one continuous
    // script. It declares the generic inputs, then maps the GET, MERGE, POST and DELETE methods to
    // the select, update, insert and delete operations, each pushing its results.
    s = (new StringBuilder()).append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">     <rsb:info title=\"sys_data\" description=\"This is a system table that provides data from the specified OData service. Normally you do not use this table directly. It is used when you access data.\">         <attr   name=\"Id\"              desc=\"Name of the item being passed in.\"                                                                                                      key=\"true\"                     />         <input  name=\"*\"               desc=\"Input varies depending on the table.\"                                                                                                                                  />         <input  name=\"Table\"           desc=\"The name of the table.\"                                                                                                                              required=\"true\"   />         <input  name=\"Filter\"          desc=\"An optional custom filter that can be used instead of the one generated from the query.\"                                                                               />         <input  name=\"QueryOptions\"                                                                                                                                                                                 />         <input  name=\"InlineColumns\"   desc=\"In-line columns to return. In-line columns are entities associated with the row.\"                                                                                      />         <input  name=\"InlineData\"      desc=\"The content of the in-line data. If this parameter is set, the product will parse this data instead of getting data from the source.\"                                  />         <input  name=\"DirectUrl\"       desc=\"A direct URL to get data from. Overrides all other inputs other than InlineData and gets data from this URL.\"                                       ").append("                   />     </rsb:info>     <rsb:script method=\"GET\">         <rsb:call op=\"msplanneradoSelect\" in=\"_input\">             <rsb:push />         </rsb:call>     </rsb:script>     <rsb:script method=\"MERGE\">         <rsb:call op=\"msplanneradoUpdate\" input=\"_input\">             <rsb:push />         </rsb:call>     </rsb:script>     <rsb:script method=\"POST\">         <rsb:call op=\"msplanneradoInsert\" input=\"_input\">             <rsb:push />         </rsb:call>     </rsb:script>     <rsb:script method=\"DELETE\">         <rsb:call op=\"msplanneradoDelete\" input=\"_input\">             <rsb:push />         </rsb:call>     </rsb:script> </rsb:script>").toString();
    serviceTable.put("SYS_DATA.RSD", s);
    s = null;
    // Index listing: the attributes describe one row per indexed column, with IsUnique and
    // IsPrimary typed as booleans. The work is pushed to a core operation rather than a service
    // call.
    serviceTable.put("SYS_INDEXES.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"Sys_Indexes\" description=\"This is a system table that lists the indexes of the table.\">    <attr name=\"IndexName\"                    desc=\"The name of the index.\" />    <attr name=\"ColumnName\"                   desc=\"The name of the column.\" />    <attr name=\"CatalogName\"                  desc=\"The name of the catalog.\" />    <attr name=\"SchemaName\"                   desc=\"The name of the schema.\" />    <attr name=\"TableName\"                    desc=\"The name of the table.\" />    <attr name=\"IsUnique\"   xs:type=\"boolean\" desc=\"Indicates whether the index value is unique.\"/>    <attr name=\"IsPrimary\"  xs:type=\"boolean\" desc=\"Indicates whether the column is primary key.\"  />    <attr name=\"Type\"                         desc=\"The type of the column.\" />    <attr name=\"SortOrder\"                    desc=\"The order used in the collation of the index.\" />        <input name=\"TableName\" desc=\"The name of the table to list indexes for.\" />  </rsb:info>  <rsb:push op=\"coreListIndexes\" /></rsb:script>");
    // Column listing for the table named by the TableName input. IsKey and IsReadOnly are typed
    // boolean, so consumers receive them as flags.
    serviceTable.put("SYS_TABLECOLUMNS.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">     <rsb:info title=\"sys_tablecolumns\" description=\"This script lists the table columns.\">         <attr   name=\"ColumnName\"       desc=\"The name of the column.\"                                       />         <attr   name=\"IsKey\"            desc=\"Whether or not the column is a key.\"       xs:type=\"boolean\"   />         <attr   name=\"SystemDataType\"   desc=\"The data type of the column.\"                                  />         <attr   name=\"IsReadOnly\"       desc=\"Whether or not the column is read-only.\"   xs:type=\"boolean\"   />         <attr   name=\"Description\"      desc=\"The description of the column.\"                                />         <input  name=\"TableName\"        desc=\"The name of the table to describe.\"                            />     </rsb:info>     <rsb:call op=\"msplanneradoListColumns\">         <rsb:push />     </rsb:call> </rsb:script>");
    // Table listing calls two operations in sequence, tables and then views, and pushes the rows
    // of both into one result.
    serviceTable.put("SYS_TABLES.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">     <rsb:info title=\"sys_tables\" description=\"This lists the available tables.\">         <attr   name=\"Id\"                                            />         <attr   name=\"SchemaName\"                                    />         <attr   name=\"CatalogName\"                                   />         <attr   name=\"TableType#\"                                          />         <attr   name=\"TableName\"     desc=\"The name of the table.\"   />     </rsb:info>     <rsb:call op=\"msplanneradoListTables\">         <rsb:push />     </rsb:call> \t<rsb:call op=\"msplanneradoListViews\">         <rsb:push />     </rsb:call> </rsb:script>");
    // Procedure returning an admin consent URL. It takes callback URL, state and scope inputs and
    // outputs the URL produced by the called operation.
    serviceTable.put("GETADMINCONSENTURL.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">     <rsb:info title=\"GetAdminConsentURL\" description=\"Gets the admin consent URL that must be opened separately by an admin of a given domain to grant access to your application. Only needed when using custom OAuth credentials.\">         <input  name=\"CallbackUrl\"   description=\"The URL the user will be redirected to after authorizing your application. This value must match the Reply URL in the Azure AD app settings.\"   />         <input  name=\"State\"         desc=\"The same value for state that you sent when you requested the authorization code.\"                                                                                                                                                                                     />         <input  name=\"Scope\"         desc=\"A space-separated list of permissions to request from the Admin. The default value is 'offline_access https://graph.microsoft.com/Group.Read.All https://graph.microsoft.com/User.ReadBasic.All https://graph.microsoft.com/User.Read.All'\"/>                 <output name=\"URL\"           desc=\"The authorization URL, entered into a Web browser to obtain the verifier token and authorize your app.\"                                                                                                                                                                />     </rsb:info>     <rsb:call op=\"msplanneradoGetAdminOAuthAuthorizationURL\">         <rsb:push />     </rsb:call> </rsb:script>");
    // Token procedure: before calling the token operation it sets the operation name and an
    // endpoint version attribute. It defaults AuthMode to APP, with APP and WEB as the only listed
    // values.
    serviceTable.put("GETOAUTHACCESSTOKEN.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">     <rsb:info title=\"GetOAuthAccessToken\" description=\"Gets an authentication token from Office365.\">         <input  name=\"AuthMode\"            description=\"The type of authentication mode to use. Select App for getting authentication tokens via a desktop app. Select Web for getting authentication tokens via a Web app.\"        default=\"APP\"                                                                                                     values=\"APP, WEB\"   />         <input  name=\"Scope\"               description=\"A space-separated list of permissions to request from the user. When OAuthGrantType='CODE', the default value is 'offline_access https://graph.microsoft.com/User.ReadBasic.All'. But when OAuthGrantType='CLIENT', a scope of 'https://graph.microsoft.com/.default' is used. '/.default' picks up whatever permissions your app already has.\"      />         <input  name=\"CallbackUrl\"         description=\"The URL the user will be redirected to after authorizing your application. This value must match the Reply URL you have specified in the Azure AD app settings. \"                                                                                                                                                 />         <input  name=\"Verifier\"            description=\"The verifier returned from Azure AD after the user has authorized your app to have access to their data. This value will be returned as a parameter to the callback URL.\"                                                                                                                                         />         <input  name=\"State\"               description=\"An arbitrary string of your choosing that is returned to your app; a successful roundtrip of this string helps ensure that your app initiated the request.\"                                                                                                                                                       />         <input name=\"Prompt\"               description=\"Defaults to 'select_account' which prompts the user to select account while authenticating. Set to 'None', for no prompt, 'login' to force user to enter their credentials or 'consent' to trigger the OAuth consent dialog after the user signs in, asking the user to grant permissions to the app.\" />        <output name=\"OAuthAccessToken\"    description=\"The access token used for communication with Office365.\"                                                                                                                                                                                                                                                          />         <output name=\"ExpiresIn\"           description=\"The remaining lifetime on the access token. A -1 denotes that it will not expire.\"                                                                                                                                                                                                                                />         <output name=\"OAuthRefreshToken\"   description=\"Refresh token to renew the access token.\"                                                                                                                                                                                                                                                                         />     </rsb:info>     <rsb:set attr=\"operationName\" value=\"GetOAuthAccessToken\" />     <rsb:set attr=\"OAuthEndpointVersion\" value=\"2.0\" />     <rsb:call op=\"msplanneradoGetOAuthAccessToken\">         <rsb:push />     </rsb:call> </rsb:script>");
    // Authorization URL procedure. It sets the same operation name and endpoint version as the
    // token script above, then calls the URL-building operation instead.
    serviceTable.put("GETOAUTHAUTHORIZATIONURL.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">     <rsb:info title=\"GetOAuthAuthorizationURL\" description=\"Gets the authorization URL that must be opened separately by the user to grant access to your application. Only needed when developing Web apps. You will request the auth token from this URL.\">         <input  name=\"Scope\"         description=\"A space-separated list of permissions to request from the user. When OAuthGrantType='CODE', the default value is 'offline_access https://graph.microsoft.com/User.ReadBasic.All'. But when OAuthGrantType='CLIENT', a scope of 'https://graph.microsoft.com/.default' is used. '/.default' picks up whatever permissions your app already has.\"   />         <input  name=\"CallbackUrl\"   description=\"The URL the user will be redirected to after authorizing your application. This value must match the Reply URL in the Azure AD app settings.\"                                                                                                                                                                                                                                     />         <input  name=\"State\"         desc=\"The same value for state that you sent when you requested the authorization code.\"                                                                                                                                          />         <input name=\"Prompt\"         description=\"Defaults to 'select_account' which prompts the user to select account while authenticating. Set to 'None', for no prompt, 'login' to force user to enter their credentials or 'consent' to trigger the OAuth consent dialog after the user signs in, asking the user to grant permissions to the app.\" />        <output name=\"URL\"           desc=\"The authorization URL, entered into a Web browser to obtain the verifier token and authorize your app.\"                                                                                                                     />     </rsb:info>     <rsb:set attr=\"operationName\" value=\"GetOAuthAccessToken\" />     <rsb:set attr=\"OAuthEndpointVersion\" value=\"2.0\" />     <rsb:call op=\"msplanneradoGetOAuthAuthorizationURL\">         <rsb:push />     </rsb:call> </rsb:script>");
    // Refresh reuses the token operation of the script above, but it forces the grant type to
    // REFRESH and the auth mode to WEB and requires the refresh token input.
    serviceTable.put("REFRESHOAUTHACCESSTOKEN.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">     <rsb:info title=\"RefreshOAuthAccessToken\" description=\"Refreshes the OAuth access token used for authentication with various MSPlanner services.\">         <input  name=\"OAuthRefreshToken\"   desc=\"The refresh token returned from the original authorization code exchange.\"                                                                required=\"true\"   />         <output name=\"OAuthAccessToken\"    desc=\"The authentication token returned from Azure AD. This can be used in subsequent calls to other operations for this particular service.\"                     />         <output name=\"OAuthRefreshToken\"   desc=\"A token that may be used to obtain a new access token.\"                                                                                                     />         <output name=\"ExpiresIn\"           desc=\"The remaining lifetime on the access token.\"                                                                                                                />     </rsb:info>     <rsb:set attr=\"_input.GrantType\" value=\"REFRESH\" />     <rsb:set attr=\"authMode\" value=\"WEB\" />     <rsb:call op=\"msplanneradoGetOAuthAccessToken\">         <rsb:push />     </rsb:call> </rsb:script>");
    // The three board-format procedures share one update operation and write its output through
    // the out item. They differ only in the URL suffix and the JSON root they set. This one also
    // requires a user id, and its root ends in a slash, unlike the other two.
    serviceTable.put("UPDATEASSIGNEDTOTASKBOARDTASKFORMAT.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">     <rsb:info title=\"UpdateAssignedToTaskBoardTaskFormat\" description=\"This stored procedure is used to render a task correctly in the AssignedTo view of the Task Board (a view organized by users to whom tasks are assigned to).\">         <input  name=\"TaskId\"      desc=\"The task Id.\"           required=\"true\"   />         <input  name=\"UserId\"      desc=\"Id of user assigned.\"   required=\"true\"   />         <input  name=\"OrderHint\"   desc=\"Order hint.\"            required=\"true\"   />     </rsb:info>     <rsb:set attr=\"operationName\" value=\"UpdateAssignedToTaskBoardTaskFormat\" /> \t<rsb:set attr=\"constraintType\"  value=\"update\"/>    <rsb:set attr=\"restOfUrl\" value=\"/assignedToTaskBoardFormat\" />     <rsb:set attr=\"root\" value=\"/json/orderHintsByAssignee/\" />     <rsb:call op=\"msplanneradoUpdateBoardFormats\" out=\"out\">         <rsb:push item=\"out\" />     </rsb:call> </rsb:script>");
    // Bucket view variant: same update operation, its own URL suffix, and the same orderHint root
    // as the progress variant below.
    serviceTable.put("UPDATEBUCKETTASKBOARDFORMAT.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">     <rsb:info title=\"UpdateBucketTaskBoardFormat\" description=\"This stored procedure is used to render a task correctly in the Buckets view of the Task Board (a view organized by tasks within the buckets they are assigned to).\">         <input  name=\"TaskId\"      desc=\"The task Id.\"   required=\"true\"   />         <input  name=\"OrderHint\"   desc=\"Order hint.\"    required=\"true\"   />     </rsb:info>     <rsb:set attr=\"operationName\" value=\"UpdateBucketTaskBoardFormat\" /> \t<rsb:set attr=\"constraintType\"  value=\"update\"/>    <rsb:set attr=\"restOfUrl\" value=\"/bucketTaskBoardFormat\" />     <rsb:set attr=\"root\" value=\"/json/orderHint\" />     <rsb:call op=\"msplanneradoUpdateBoardFormats\" out=\"out\">         <rsb:push item=\"out\" />     </rsb:call> </rsb:script>");
    // Progress view variant; it matches the bucket script except for its title, operation name and
    // URL suffix.
    serviceTable.put("UPDATEPROGRESSTASKBOARDFORMAT.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">     <rsb:info title=\"UpdateProgressTaskBoardFormat\" description=\"This stored procedure is used to render a task correctly in the Progress view of the Task Board (a view organized by the state of the PercentComplete field on the task object, with columns for Not Started, In Progress and Complete).\">         <input  name=\"TaskId\"      desc=\"The task Id.\"   required=\"true\"   />         <input  name=\"OrderHint\"   desc=\"Order hint.\"    required=\"true\"   />     </rsb:info>     <rsb:set attr=\"operationName\" value=\"UpdateProgressTaskBoardFormat\" /> \t<rsb:set attr=\"constraintType\"  value=\"update\"/>    <rsb:set attr=\"restOfUrl\" value=\"/progressTaskBoardFormat\" />     <rsb:set attr=\"root\" value=\"/json/orderHint\" />     <rsb:call op=\"msplanneradoUpdateBoardFormats\" out=\"out\">         <rsb:push item=\"out\" />     </rsb:call> </rsb:script>");

    // Hidden system procedures follow, marked with other:ishidden and empty descriptions. License
    // activation requires a product key and a file location and pushes a core license-install
    // operation.
    serviceTable.put("SYS_ACTIVATELICENSE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"SYS_ACTIVATELICENSE\" description=\"\" other:ishidden=\"true\">    <input name=\"ProductKey\"   required =\"true\"     desc=\"The product key to be activated.\"/>    <input name=\"FileLocation\" required =\"true\"     desc=\"The location to store the license file.\"/>  </rsb:info>  <rsb:push op=\"coreInstallLicense\"/></rsb:script>");
    // Clears cached metadata. CacheType is limited to the listed values, and Name narrows the
    // clear to one table or procedure.
    serviceTable.put("SYS_CLEARMETADATACACHE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"SYS_CLEARMETADATACACHE\" description=\"\" other:ishidden=\"true\">    <input name=\"CacheType\" desc=\"The cache type.\" values=\"All,Tables,Views,TableColumns,Procedures,ProcedureParameters\" />    <input name=\"Name\" desc=\"The table or procedure name.\"/>  </rsb:info>  <rsb:push op=\"coreClearMetadataCache\"/></rsb:script>");
    // Trial installation shares the license-install operation with activation above but takes
    // name, email and file location instead of a product key.
    serviceTable.put("SYS_INSTALLTRIALLICENSE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"SYS_INSTALLTRIALLICENSE\" description=\"\" other:ishidden=\"true\">    <input name=\"Name\"         required =\"true\"     desc=\"The user name.\"/>    <input name=\"Email\"        required =\"true\"     desc=\"The user email address.\"/>    <input name=\"FileLocation\" required =\"true\"     desc=\"The location to store the license file.\"/>  </rsb:info>  <rsb:push op=\"coreInstallLicense\"/></rsb:script>");
    // Internal table declaring one extension column, a string of size 255 flagged as coming from
    // the API call. It has no call, so it only describes metadata.
    serviceTable.put("SYS_EXTENSIONCOLUMNS.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"sys_extensionColumns\" description=\"A list of extension columns\" other:isinternal=\"true\">    <attr name=\"NextPageToken\" xs:type=\"string\" columnsize=\"255\" description=\"The token of the next page data.\" other:extension=\"api_call\" />  </rsb:info></rsb:script>");
  }

  /**
   * Private so that registries are obtained only through forService or getDefault, which give each
   * one its table.
   */
  private ScriptRegistry()
  {
  }

  /**
   * Returns null both for a null or empty name and for a name with no script, so callers cannot
   * tell those cases apart. For example, "sys_data.rsd" is upper-cased to "SYS_DATA.RSD" and found
   * in the default registry.
   */
  public String getScript(String serviceName)
  {
    // This method returns the XML script (in RSB or RSD syntax).
    // If not present it returns null

    String key = null;
    String script = null;
    // The guard keeps toUpperCase from being called on null. An empty name skips the lookup, since
    // no key stored by the static block is empty.
    if( serviceName != null && serviceName.length() > 0 )
    {
      key = serviceName.toUpperCase();
      // A miss leaves script at null, which is then the value returned.
      if( scripts.containsKey(key) )
      {
        script = scripts.get(key);
      }
    }
    return script;
  }

  /**
   * True exactly when getScript would return non-null, so it follows the same null, empty and case
   * handling.
   */
  public boolean hasScript(String serviceName)
  {
    // This method returns true if the registry contains the named script (in RSB or RSD syntax).
    return this.getScript(serviceName) != null;
  }

  /**
   * Returns the stored keys, which are upper-case, in the table's enumeration order, not in the
   * order of the puts in the static block. A registry for an unknown service gives an empty array.
   */
  public String[] getScriptNames()
  {
    // This method returns the names of all scripts in the registry
    Enumeration enumerator = scripts.keys();
    // The array is sized from the table before enumerating. The table is written only during class
    // initialization, so the size and the number of enumerated keys agree.
    String[] names = new String[scripts.size()];
    String key;
    int i = 0;
    while( enumerator.hasMoreElements() )
    {
      // The raw Enumeration yields Object, so each key is cast back to the String type the table
      // declares.
      key = (String)enumerator.nextElement();
      names[i++] = key;
    }
    return names;
  }

  /**
   * Shortcut for forService with the one service name the static block registers, so it yields a
   * populated registry. It declares the same checked exception as forService, which callers must
   * handle or rethrow.
   */
  public static ScriptRegistry getDefault() throws CacheLookupException
  {
    // This method returns the script registry for the MicrosoftPlanner service.
    return ScriptRegistry.forService("MicrosoftPlanner");
  }

  /**
   * Unlike getScript, a null name is not guarded here: toUpperCase throws NullPointerException. An
   * empty name returns false, because no empty service key is stored.
   */
  public static boolean hasService(String serviceName)
  {
    // This method returns true if there are scripts for this named service.
    String key = serviceName.toUpperCase();
    return scriptsByService.containsKey(key);
  }

  /**
   * Never returns null. An unknown or misspelled service still gets a new registry whose empty
   * table makes getScript return null and getScriptNames return an empty array. A null name throws
   * NullPointerException at the upper-casing step.
   */
  public static ScriptRegistry forService(String serviceName) throws CacheLookupException
  {
    // This method gets a new script registry for the named service.
    String key = serviceName.toUpperCase();
    // A new object is created on each call; registries of one service share only the table
    // reference.
    ScriptRegistry obj = new ScriptRegistry();
    if( scriptsByService.containsKey(key) )
    {
      // Assigns the shared table itself, so all registries for a service see the same entries.
      obj.scripts = scriptsByService.get(key);
    }
    return obj;
  }
}
