/*
 * Runs queries on planner tables through an OData service, adding batching, per-plan labels and
 * table-specific result paths to the base OData query. prepareQuery picks star selection, caching
 * and batching from the table and query, builds the URL with PlannerQueryBuilder, then either
 * posts a $batch built from the first IN filter or runs the base query. executeSearch fills
 * requestProperties for one request and, only in batch mode, executes it and queues collected
 * next-page links. handleResponse turns throttling into a retryable error, adds group and label
 * values, and drops assignment rows without a user.
 */
package PriviRo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class PlannerTableQuery extends ODataQuery implements QueryHandler, ResultHandler {

	protected SqlQuery query = null;
	private String nextRowsLink;
	private boolean includeLabels;

	/**
	 * Passed to the query builder as key columns.
	 */
	private static final String[] idFields = { "planId", "id", "bucketId", "UserId" };

	/**
	 * Last row passed to the base handler; batch plan queries read its owner as groupid, and
	 * executeSearch processes it again after the batch call.
	 */
	private PropertyMap lastResponse = null;
	private boolean isPlanQuery = false;
	
	private boolean useBatch = false;
	/**
	 * Set just before the batch search so that executeSearch sends the request itself; while it is
	 * false, executeSearch only fills properties.
	 */
	private boolean batchRequested = false;
	private boolean isTaskDetails = false;
	private String entityName;
	
	/**
	 * Per-connection map from a plan id to its label names, shared by later queries on the same
	 * connection.
	 */
	private LabelMap labelCache;

	@Override
	public void prepareQuery(RequestContext request) throws ProviderException {

		super.initialize(request);	
		
		setDateFormat("yyyy-MM-dd'T'HH:mm:ss.fffZ");
		odataVersion = "4.0";
		odataVersionSet = true;

		// The query attribute is assumed to be present and to be a SqlQuery.
		query = (SqlQuery) request.getAttribute("query");

		//--- never allow star when the column list already contains one.
		if (query.getStatement().getColumnList().contains("*")) {
			allowStar = false;
		}
		entityName = query.getStatement().getTableName();

		isPlanQuery = StringUtil.equalsIgnoreCase(entityName, "plans");
		isTaskDetails = StringUtil.equalsIgnoreCase(entityName, "taskdetails");
		// Labels are added only for Tasks and only when the includelabels connection property is
		// true; the default is false.
		includeLabels = StringUtil.equalsIgnoreCase(entityName, "Tasks") && StringUtil.toBoolean(connectionProperties.get("includelabels"), false);

		//--- never allow star for users
		if (StringUtil.equalsIgnoreCase(request.getProperties().get("table"), "users")) {
			allowStar = false;
		}
		if (includeLabels) {
			allowStar = false;
		}

		//--these things are given in case the user likes to query the nextpage directly.
		maxPageSize = 999;
		// A rows@next parameter replaces the request URL and also skips batching and the normal
		// URL build below, so a stored next page is fetched as given.
		nextRowsLink = request.getParameter("rows@next");
		if (!StringUtil.isNullOrEmpty(nextRowsLink)) {
			requestUrl = nextRowsLink;
		}

		//set default header
		GraphSettings.setDefaultHeaders(requestProperties, connectionProperties);

		PlannerQueryBuilder qb = new PlannerQueryBuilder(query.getStatement().getWhere(), entityName, 
				loadTable(connectionProperties, request, requestProperties, null, entityName, true));
		queryBuilder = qb;
		qb.prepare(request);
		// The builder decides from the filter whether a batch is needed.
		useBatch = qb.requiresBatch();

		if (StringUtil.equalsIgnoreCase(entityName, "Tasks")) {
			for (SelectColumn field : query.getSelect().getColumns()) {
				if (StringUtil.equalsIgnoreCase(field.getName(), "Etag") || StringUtil.equalsIgnoreCase(field.getName(), "UserId")) {
					allowStar = false;
					break;
				}
			}
		}

		if (StringUtil.equalsIgnoreCase(entityName, "TaskAssignments")) {
			useCache = false;
			allowStar = false;
		}		

		PlannerSchema.initialize();
		//--auto-detect groups the user is a member of.
		if (StringUtil.equalsIgnoreCase(entityName, "Groups") && StringUtil.equalsIgnoreCase(connectionProperties.get("scope"), "NoAdminConsent")) {
			// With the NoAdminConsent scope, groups come from the user's own memberships instead
			// of the builder's URL.
			urlType = "entityhref";
			tableHref = GraphSettings.baseUrl +"me/memberOf/microsoft.graph.group";		
			requestUrl = tableHref;
		} else if (!useBatch
					&& StringUtil.isNullOrEmpty(nextRowsLink)) {
			// Only used when not batching and no next-page link is given; in batch mode, URLs are
			// built per id later.
			urlType = qb.getUrlType();
			tableHref = GraphSettings.baseUrl + qb.buildRequestUrl(entityName, query.getParameters());			
			requestUrl = tableHref;			
		}

		queryBuilder.setSupportsLike(true);
		queryBuilder.setKeyColumns(idFields);
		
		// TaskAssignments are read from the Tasks entity set; an empty override means the table
		// name is used.
		entitySetOverride = StringUtil.equalsIgnoreCase(entityName, "TaskAssignments")? "Tasks" : "";
		
		if (isTaskDetails) {
			requestProperties.set("urltype", "id");
			urlType = "id";
		}
		
		if (qb.expandsDetails()) {
			requestProperties.set("expand", "details");
		}
		
		// The label cache is created on first use so that later queries on the same connection
		// reuse it.
		PlannerConnection dc = (PlannerConnection) currentRequest.getAttribute("connection");
		ConnectionCache cache = dc.getCache();
		if (cache.get("labels") == null) {
			cache.put("labels", new LabelMap());
		}
		labelCache = (LabelMap) cache.get("labels");
		
		// Must run after useBatch and isTaskDetails are set, since the paths depend on both.
		applyCustomPaths();


		try {
			//batch only if no nextpage was called
			if (useBatch && StringUtil.isNullOrEmpty(nextRowsLink)) {
				
				useCache = false; //do not cache
				
				/*
				 * BATCH MODE: 	1.	use row-limit of 999
				 * 				2.	build our search from query
				 * 				3.  loop multiple times to create list of return ids
				 * 				4.	prepare batch callout
				 * 				5.	load ids with JSON POST as batch to columns
				 * 				6. 	loop through result, and continue as normal.					
				 */
				requestProperties.set("postdata", buildBatchPostData(qb, entityName));
				requestProperties.set("httpmethod", "POST");
				requestProperties.set("urltype", "direct");
				requestProperties.set("customURL", GraphSettings.baseUrl +"$batch");
				requestProperties.set("format", "JSON");
				urlType = "direct";
				tableHref = GraphSettings.baseUrl + "$batch"; 
				requestUrl = tableHref;
				batchRequested = true;
				// With the properties now pointing at the batch endpoint and batchRequested set,
				// this search posts the batch.
				executeSearch(currentRequest);
			} else {
				super.executeQuery(request);
			}
		} catch (ProviderException e) {
			// A discovery failure becomes a DiscoveryException. Permission errors on plans, or on
			// tasks without a groupid, and not-found errors, end the query with no rows instead of
			// failing.
			String message = StringUtil.getMessage(e);
			if (message.contains("Resource could not be discovered.")) {
				throw new DiscoveryException(message);
			} else if ((StringUtil.equalsIgnoreCase(entityName, "plans")
	    					&& message.contains("You do not have the required permissions to access this item."))
	    			|| (StringUtil.equalsIgnoreCase(entityName, "tasks") && StringUtil.isNullOrEmpty(requestProperties.get("groupid"))
							&& message.contains("You do not have the required permissions to access this item."))
	    			|| message.contains("The requested item is not found.")) { 
	        	//do nothing...
	    	} else {
	    		throw e;
	    	}
		}

	}
	
  
	/**
	 * Registers the response paths the parser treats as row roots and maps nested fields to column
	 * names. Batch responses nest each body under /json/responses/body/, so every path gets that
	 * prefix. Must run after useBatch, nextRowsLink and isTaskDetails are set.
	 */
	public void applyCustomPaths() throws ProviderException {
		String p = "";
		
		boolean isBatch = useBatch && StringUtil.isNullOrEmpty(nextRowsLink);
		if (isBatch) {
			p = "/json/responses/body/";
		} else {
			p = "/json/";
		}		

		if (isTaskDetails) {			
			// For task details, checklist entries become repeated rows keyed by checklistid, and
			// description and previewType are read both from the expanded details and from the top
			// level.
			requestProperties.set("setrepeatnameelementmap", "true");
			
        	requestProperties.add("setcustompaths", p +"value/details/checklist/*/");
        	requestProperties.add("setcustompaths", p +"value/details/");
        	requestProperties.add("setcustompaths", p +"value/");
			requestProperties.add("setcustompaths", p +"checklist/*/");
			requestProperties.add("setcustompaths", p);
			
    		if (isBatch) {
    			requestProperties.add("elementmap:path", "responses/body/value/details/" +"description");
    			requestProperties.add("elementmap:path", "responses/body/" +"description");
  			} else {
    			requestProperties.add("elementmap:path", "value/details/" +"description");
    			requestProperties.add("elementmap:path", "" +"description");
			}
    		// Each name is added twice to pair with the two paths added just above, keeping the
    		// path and name lists aligned in order.
    		requestProperties.add("elementmap:name", "description");
    		requestProperties.add("elementmap:name", "description");
			    		
    		if (isBatch) {
    			requestProperties.add("elementmap:path", "responses/body/value/details/" +"previewType");
    			requestProperties.add("elementmap:path", "responses/body/" +"previewType");
  			} else {
    			requestProperties.add("elementmap:path", "value/details/" +"previewType");
    			requestProperties.add("elementmap:path", "" +"previewType");
			}
    		requestProperties.add("elementmap:name", "previewType");
    		requestProperties.add("elementmap:name", "previewType");
    					
    		
    		if (isBatch) {
    			requestProperties.add("repeatnameelementmap:path", "responses/body/value/details/checklist/*");
  			} else {
    			requestProperties.add("repeatnameelementmap:path", "value/details/checklist/*");
			}
    		requestProperties.add("repeatnameelementmap:name", "checklistid");
    		if (isBatch) {
    			requestProperties.add("repeatnameelementmap:path", "responses/body/checklist/*");
  			} else {

				requestProperties.add("repeatnameelementmap:path", "checklist/*");
			}
    		requestProperties.add("repeatnameelementmap:name", "checklistid");
    		
		} else if (StringUtil.equalsIgnoreCase(entityName, "TaskAssignments")) {
			
			// Each assignment becomes a row named assignedtouser; handleResponse later drops rows
			// without that value.
			requestProperties.set("setrepeatnameelementmap", "true");			
			requestProperties.add("setcustompaths", p);
			requestProperties.add("setcustompaths", p +"value/");
        	requestProperties.add("setcustompaths", p +"assignments/*/");
			requestProperties.add("setcustompaths", p +"value/assignments/*/");
			
			if (!isBatch) {
    			requestProperties.add("repeatnameelementmap:path", "assignments/*");
  			} else {

    			requestProperties.add("repeatnameelementmap:path", "responses/body/assignments/*");	
			}
    		requestProperties.add("repeatnameelementmap:name", "assignedtouser");
			if (!isBatch) {
    			requestProperties.add("repeatnameelementmap:path", "value/assignments/*");
  			} else {

    			requestProperties.add("repeatnameelementmap:path", "responses/body/value/assignments/*");
			}
    		requestProperties.add("repeatnameelementmap:name", "assignedtouser");
		} else if (isBatch) {
			// Other batch queries only need row roots inside the batch envelope.
			requestProperties.add("setcustompaths", "/json/responses/");
    		requestProperties.add("setcustompaths", "/json/responses/body/");
    		requestProperties.add("setcustompaths", "/json/responses/body/value/");
    		requestProperties.add("setcustompaths", "/json/body/value/");
    		requestProperties.add("setcustompaths", "/json/body/");
		}
		
		// Every mode captures the response's odata.nextLink as meta:nextpage, which handleResponse
		// collects for paging.
		requestProperties.add("elementmap:path", "responses/body/[@odata.nextLink]");
		requestProperties.add("elementmap:name", "meta:nextpage");
	}
	

	/**
	 * Builds the $batch body. The first IN filter is split into its values, and each non-empty
	 * value produces one GET request on the same column, a repeated URL once. E.g. bucketId IN (a,b)
	 * yields requests[0] for a and requests[1] for b.
	 */
	public String buildBatchPostData(PlannerQueryBuilder qb, String entityName) throws ProviderException {		
	
    	JsonBuilder json = new JsonBuilder();
    	
    	//populate ids
        List<FilterNode> nodes = qb.getFilterNodes();
        // idx ends at the IN node's position, and that node is removed below.
        int idx = 0;
        String field = null;
        String[] ids = new String[0];
        for (FilterNode node : nodes) {
        	if (StringUtil.equalsIgnoreCase(node.operator, "IN")) {
        		ids = StringUtil.split(node.value, ",");
        		field = node.column;
        		break;
        	}
        	idx++;
        }
        
        //remove the ID node.
        nodes.remove(idx);
        
        List<String> urls = new ArrayList<String>();
        idx = 0;
        for (String id : ids) {
        	if (StringUtil.isNullOrEmpty(id)) {
        		continue;
        	}
        	// Appends an equality node for a single id so that the builder's URL targets just that
        	// id.
        	nodes.add(new FilterNode(field, id));
        
	  		urlType = isTaskDetails? requestProperties.get("urltype") : qb.getUrlType();
	  		tableHref = qb.buildRequestUrl(entityName, query.getParameters());
	  		requestUrl = tableHref;
	  		
			// batchRequested is still false here, so executeSearch only fills requestProperties
			// and sends nothing.
			executeSearch(currentRequest);
			// The URL is built from the builder's path without GraphSettings.baseUrl, unlike the
			// non-batch URL.
			String url = buildUrl(requestProperties.get("url"), requestProperties.get("urltype"));
			// Only this id's node is removed, so each request keeps the other conditions.
			nodes.remove(nodes.size() - 1);
			// When another condition outranks the IN column in the path, the URL repeats and is
			// requested once.
			if (urls.contains(url)) {
				continue;
			}
			urls.add(url);
			// Each request gets a fresh GUID. idx counts only the URLs added, so the array stays
			// contiguous when ids or duplicates are skipped; ids "a,,b" give requests[0] and
			// requests[1].
			json.set("/json/requests[" + idx + "]/id", StringUtil.newGuid(), JsonType.STRING);
			json.set("/json/requests[" + idx + "]/url", url, JsonType.STRING);
			json.set("/json/requests[" + idx + "]/method", "GET", JsonType.STRING);
			idx += 1;
        }
        
		return json.toString();
	
	}

	@Override
	public void handleResponse(PropertyMap response) throws ProviderException {

		// Each distinct next-page link is kept once so it can be queued after the batch.
		if (!StringUtil.isNullOrEmpty(response.get("meta:nextpage")) && !nextPageLinks.contains(response.get("meta:nextpage"))) {
			nextPageLinks.add(response.get("meta:nextpage"));
		}
		
		if (!StringUtil.isNullOrEmpty(response.get("error_message")) 
				&& StringUtil.equalsIgnoreCase(response.get("error_message"), "Too many requests.")) {
			RetryableException retry = new RetryableException("429", response.get("error_message"));
			// The retry-after header is in seconds and is converted to milliseconds; when it is
			// absent, the default of 270 gives 270000 ms.
			retry.setRetryAfter(1000 * StringUtil.toInt(response.get("headers_retry-after"), 270)); //--- default of 270 seconds
			throw retry;
		}
					
		//--- apply group key
		if (useBatch
				&& isPlanQuery
				&& lastResponse != null) {
			// In batch plan queries, the owner of the previously handled row is carried into the
			// groupid extra value.
			if (!StringUtil.isNullOrEmpty(lastResponse.get("owner"))) {
				extraValues.put("groupid", lastResponse.get("owner"));
			}
		}
		
		if (includeLabels) {
			applyLabels(response);
		}
			
		// Assignment rows without assignedtouser are dropped; rows of other tables all pass, and
		// only passed rows become lastResponse.
		if ((!StringUtil.equalsIgnoreCase(entityName, "TaskAssignments")) || !StringUtil.isNullOrEmpty(response.get("assignedtouser"))) {				
			super.handleResponse(response);
			lastResponse = response;
		}	
	}

	/**
	 * Sets the Labels column for a task row, overwriting the method, URL type, paths and URL in
	 * requestProperties. A cached map for the plan is used when present; otherwise the plan
	 * details are fetched, only the first result is read, and the label names are cached under
	 * planid.
	 */
	private void applyLabels(PropertyMap response) throws ProviderException {
		String labels = "";
		requestProperties.set("httpmethod", "get");
		requestProperties.set("urltype", "entityhref");
		requestProperties.set("setcustompaths", "/json/categoryDescriptions/");
		requestProperties.set("url",  GraphSettings.baseUrl +"planner/plans/"+ response.get("planid") +"/details");
		if (labelCache.getMap().get(response.get("planid")) != null) { 
			PropertyMap labelMap = (PropertyMap) labelCache.getMap().get(response.get("planid"));
			labels = buildLabelString(response, labelMap, null, false);
		} else {
			PropertyMap planLabels = currentRequest.newProperties();
			planLabels.setCaseInsensitive(true);
			PropertyMap raw = currentRequest.fetch(new FetchOperation(), requestProperties)[0];
			labels = buildLabelString(response, raw, planLabels, true);
			labelCache.getMap().put(response.get("planid"), planLabels);
		}
		currentRequest.setColumnValue("Labels", labels);
	}
	
	/**
	 * Joins, in key order, the names of labels whose appliedcategories_<key> flag is true in the
	 * row; with category1=Red and category2=Blue both applied, this gives "Red, Blue". When
	 * storeLabels is true, every key is also copied to planLabels, with null values stored as
	 * empty strings.
	 */
	private String buildLabelString(PropertyMap response, PropertyMap labels, PropertyMap planLabels, boolean storeLabels) throws ProviderException {
		StringBuilder labelBuilder = new StringBuilder();
		for (String label : labels.keys()) {
			if (storeLabels) {
				planLabels.set(label, StringUtil.coalesce(labels.get(label), ""));
			}
			if (StringUtil.toBoolean(response.get("appliedcategories_"+ label), false)) {
				if (!StringUtil.isNullOrEmpty(labelBuilder.toString())) {
					labelBuilder.append(", ");
				}
				labelBuilder.append(labels.get(label));
			}
		}
		return labelBuilder.toString();
	}

	
	/**
	 * Only the search, id and entityhref types produce a URL; any other type returns an empty
	 * string. A directurl property wins outright. Search needs an entityset segment, or a
	 * ConfigurationException is thrown.
	 */
	public String buildUrl(String baseUrl, String urlType) throws ProviderException {

		String linkUrl = baseUrl;
		String url = "";
		if (!linkUrl.endsWith("/") && !urlType.equals("id") && !urlType.equals("entityhref")) {
			linkUrl += "/";
		}

		if (urlType.equals("search") 
				|| urlType.equals("id")  
				|| urlType.equals("entityhref")) {

			//if user passes in a direct url, use this
			if (!StringUtil.isNullOrEmpty(requestProperties.get("directurl"))) {
				return requestProperties.get("directurl");
			}

			String qString = "";
			String expand = "";
			if (!StringUtil.isNullOrEmpty(requestProperties.get("expand"))) {
				expand = requestProperties.get("expand");
				// For example, "InlineA,InlineB" becomes "A,B": the first prefix is cut off and
				// each ",Inline" becomes ",".
				if (expand.startsWith("Inline")) {
					expand = StringUtil.replace(expand.substring(6, expand.length()), ",Inline", ",");
				}
			}

			if (urlType.equals("id")) {
				qString = linkUrl + "?";
			} else if (urlType.equals("entityhref")) {
				qString = linkUrl + "?";
			} else if (!StringUtil.isNullOrEmpty(requestProperties.get("entityset"))) {
				qString = linkUrl + StringUtil.urlEncode(requestProperties.get("entityset")) + "?";
			} else {
				throw new ConfigurationException("Either specify a directurl, or enter the entityset and url to the Odata services file.");
			}

			// dont send over the select if it is more than a given size
			if (!urlType.equals("id") && !StringUtil.isNullOrEmpty(requestProperties.get("select"))) {
				int maxLength = StringUtil.toInt(requestProperties.get("maxselectlength"), 1000);
				// $select is left out when its length reaches maxselectlength, which defaults to
				// 1000, while -1 turns the limit off; spaces are removed before encoding.
				if (!(maxLength != -1 && requestProperties.get("select").length() >= maxLength)) {
					qString += "$select=" + StringUtil.urlEncode( StringUtil.replace(requestProperties.get("select"), " ", "") ) +"&";
				}
			}

			if (!StringUtil.isNullOrEmpty(expand)) {
				qString += "$expand=" + StringUtil.urlEncode(expand) +"&";
			}

			// The trailing & is dropped here and a bare ? is dropped below, so ".../tasks?" with
			// no options becomes ".../tasks".
			if (qString.endsWith("&")) {
				qString = qString.substring(0, qString.length()-1);
			}

			url = qString;				
		}

		//remove extra character
		if (StringUtil.endsWith(url, "?", false)) {
			url = url.substring(0, url.length()-1);
		}
		return url;

	}

	/**
	 * Fills requestProperties for one search from the table's metadata, the query and the
	 * connection settings. It executes the request only when batchRequested is set, which lets
	 * buildBatchPostData call it just to compute URLs.
	 */
	public void executeSearch(
			RequestContext request) throws ProviderException {

		searchQuery = (SqlQuery) request.getAttribute("query");

		SelectStatement qi = searchQuery.getSelect();

		String tableName = qi.getTableName();
		TableInfo table = TableResolver.getTable(connectionProperties, request, requestProperties, qi.getTable().getSchema(), tableName, true);

		ColumnInfo[] cols = ColumnResolver.getColumns(request, qi.getTable().getCatalog(),
				StringUtil.isNullOrEmpty(qi.getTable().getSchema()) ? table.getSchema() : qi.getTable().getSchema(), tableName);

		if (StringUtil.isNullOrEmpty(serviceUrl)) {
			serviceUrl = requestProperties.get("url");
		}

		supportsFormulas = connectionProperties.getBoolean("SupportsFormulas", supportsFormulas);
		supportsLike = connectionProperties.getBoolean("SupportsLike", supportsLike);

		queryBuilder.setUseGmt(connectionProperties.getBoolean("UseGMT", false));
		queryBuilder.setConvertToGmt(connectionProperties.getBoolean("convertdatetimetogmt", false) ? connectionProperties.getBoolean("convertdatetimetogmt", false) : connectionProperties.getBoolean("ConvertToGMT", false));
		queryBuilder.setDateFormat(getDateFormat());
		queryBuilder.setTimeFormat(getTimeFormat());
		queryBuilder.setConvertToGmt(isConvertToGmt());
		queryBuilder.setFormat(primaryFormat);		
		queryBuilder.setSupportsFormulas(supportsFormulas);		
		queryBuilder.setSupportsLike(supportsLike);		
		queryBuilder.setFormat(secondaryFormat);	
		queryBuilder.setSupportsGetOnKeyFilter(connectionProperties.getBoolean("SupportsGetOnPKFilter", true));	
		
		if (!metadataLoaded) {
			// Metadata is loaded at most once per instance, once a load succeeds.
			metadataLoaded = loadMetadata();
		}

		boolean isNav = false;
		if (StringUtil.isNullOrEmpty(entitySetOverride)) {
			requestProperties.set("entityset", table.getName());
		} else {
			requestProperties.set("entityset", entitySetOverride);
		}

		if (StringUtil.equalsIgnoreCase(table.getProperty("other:TableKind"),"navigation_set")
				|| StringUtil.equalsIgnoreCase(table.getProperty("other:TableKind"),"navigation_single")) {		
			// Navigation tables turn off id URLs and skip the parentType setting below.
			isNav = true;
			useIdUrl = false;
		} 

		queryBuilder.setTableKind(table.getProperty("other:TableKind"));
		
		queryBuilder.setCollectionFilterMode(connectionProperties.get("CollectionFilterMode"));
		queryBuilder.setColumnDefinitions(ColumnResolver.getColumnDefinitions(request, qi.getTable().getCatalog() , TableResolver.getTableName(connectionProperties, requestProperties, qi.getTable()), tableName));
		queryBuilder.setMaxRows("" + getMaxRows());
		queryBuilder.setServiceRoot(ServiceSettings.getServiceRoot(connectionProperties, serviceUrl));
		queryBuilder.setServicePath(ServiceSettings.getServicePath(connectionProperties, serviceUrl));
		queryBuilder.enableOption("UseStar");
		requestProperties.set("useidurl", useIdUrl +"");

		if (!isNav) {
			String kind = table.getProperty("other:TableKind");
			if (StringUtil.isNullOrEmpty(kind)) {
				kind = "EntitySet";
			}
			// A missing table kind counts as EntitySet, and any other unrecognized kind is treated
			// as Singleton.
			if (!("EntitySet".equals(kind)
					|| "Collection".equals(kind)
					|| "Singleton".equals(kind)
					|| "Entity".equals(kind))) {
				kind = "Singleton";
			}
			requestProperties.set("parentType", kind);
		}
		requestProperties.set("urltype", "search");

		queryBuilder.setSelect(qi);
		collectCollections(requestProperties, cols, isNav);	

		List<ColumnInfo> keys = new ArrayList<>();
		// Without id URLs, key column names and their type names are passed as parallel comma
		// lists that exclude CData.Id; keys planId and id give keynames "planId,id".
		if (!useIdUrl) {
			StringBuilder sb = new StringBuilder();
			StringBuilder st = new StringBuilder();
			for (ColumnInfo col : cols) {
				String cn = TableResolver.getColumnName(col);
				if (col.isKey()
						&& !cn.equals("CData.Id")) {
					if (sb.length() > 0) {
						sb.append(",");
						st.append(",");
					}
					sb.append(cn);
					st.append(toTypeName(col.getDataType()));
					keys.add(col);
				}
			}
			requestProperties.set("useidurl", "false");
			requestProperties.set("keynames", sb.toString());
			requestProperties.set("keytypes", st.toString());
		}

		// A prepared tableHref overrides the URL, the URL type and the tablehref set above.
		if (!StringUtil.isNullOrEmpty(tableHref)) {
			requestProperties.set("tablehref", tableHref);
			requestProperties.set("url", requestUrl);
			requestProperties.set("urltype", urlType);		
		}

		setTable(table);

		if (!StringUtil.isNullOrEmpty(parentTypeOverride)) {
			requestProperties.set("parenttype", parentTypeOverride);
		}

		applyHeaders(requestProperties);
		applyTableSettings(requestProperties, table);

		addReflectedValues(cols, "other:reflectvalue", qi.getWhere(), extraValues);

		Hashtable<String, String> nonselectvalues = getNonSelectValues(cols, isNav, !StringUtil.isNullOrEmpty(queryBuilder.getFilterText()));
		requestProperties.set("useidurl", useIdUrl +"");
		if (batchRequested) {
			//run the original request
			request.execute(new SearchOperation(), requestProperties, this);
			
			if (lastResponse != null) {
				processRow(lastResponse, true, nonselectvalues, columnMap, "", 0, false, 0, extraValues, rowState);
			}
			
			//queue the next pages
			PageProvider pageProvider = (PageProvider) request.getAttribute("pageprovider");
			for (String link : nextPageLinks) {
				queueNextPage(pageColumns, pageSettings, currentRequest, link, !pagingStopped, pageProvider);
			}
		} 
	}
		
	/**
	 * Stores under "collections" a comma list of collection columns, using
	 * other:internalcolumnname when it is set; for navigation tables, key columns are never
	 * counted. Columns with [ or ] in their names are added as a renamepath with a lower-case
	 * rename.
	 */
	private void collectCollections(PropertyMap request, ColumnInfo[] cols, boolean isNav) throws ProviderException {
		StringBuilder sb = new StringBuilder();
		for (ColumnInfo col : cols) {
			boolean isCollection = isNav? (!col.isKey() && StringUtil.toBoolean(col.getProperty("other:iscollection"), false))
					             : StringUtil.toBoolean(col.getProperty("other:iscollection"), false);
			if (isCollection) {
				String collectionName = col.getName();
				if (!StringUtil.isNullOrEmpty(col.getProperty("other:internalcolumnname"))) {
					collectionName = col.getProperty("other:internalcolumnname");					
				}
				sb.append((sb.length() > 0? ",":"") + collectionName);
			}
			
			if (col.getName().indexOf('[') > -1
					|| col.getName().indexOf(']') > -1) {
				request.add("renamepath", col.getName());
				
				request.add("rename", col.getName().toLowerCase());
			}
			
		}
		request.set("collections", sb.toString());
	}
	
	/**
	 * For each column whose given property is true, copies the value the filter gives that column
	 * into values under the column's name; nothing is copied without a filter or when the value is
	 * empty.
	 */
	private void addReflectedValues(ColumnInfo[] cols, String ref, Criteria filter, Hashtable<String, String> values) throws ProviderException {
		for (ColumnInfo col : cols) {

			if (!StringUtil.isNullOrEmpty(col.getProperty(ref)) 
					&& StringUtil.toBoolean(col.getProperty(ref), false) 
					&& filter != null) {
				//get reflection value
				String val = ColumnResolver.getFilterValue((Expression) filter, col.getName());
				if (!StringUtil.isNullOrEmpty(val)) {
					values.put(col.getName(), val);										
				}
			}
		}
	}

}
