/*
 * Copies request parameters and the stored connection's values onto the shared odataService and
 * the request's property map before a call goes out. Version and format are copied only when
 * non-empty. Tokens, cookies and the logon header are applied only when a connection attribute is
 * present.
 */
package PriviRo;

public class ConnectionConfigurer {
	
	protected ODataService odataService;
	
	protected void applyConnectionSettings(RequestContext request) throws ProviderException {
		
		if (!StringUtil.isNullOrEmpty(request.getParameter("odataversion"))) {
			odataService.setVersion( request.getParameter("odataversion"));
		}

		if (!StringUtil.isNullOrEmpty(request.getParameter("format"))) {
			odataService.setFormat( request.getParameter("format"));
		}
		
		// The connection attribute is optional; without it, only version and format are applied.
		Object dobj = request.getAttribute("connection");
		if (dobj != null) {
			ConnectionSettings dc = (ConnectionSettings) dobj;
			PropertyMap props = request.getProperties();
			((SecurePropertyMap) props).setSecure(true);

			//-- these props are common	
			copyConnectionValue(props, dc, "OAuthAccessToken", "OAuthAccessToken");
			copyConnectionValue(props, dc, "OAuthAccessTokenSecret", "OAuthAccessTokenSecret");
			// Only the cookie copy's result is kept, because the stored cookies are used only when
			// no authcookie value exists.
			boolean copied = copyConnectionValue(props, dc, "authcookie", "authcookie");

			if (!copied) {
				String persistcookie = dc.get("_persist_cookie");	

				if (!StringUtil.isNullOrEmpty(persistcookie)) {
					// Each CRLF-separated entry is split at its first '=', so "sid=a=b" gives name
					// "sid" and value "a=b"; entries without '=' are skipped.
					for (String cookie : StringUtil.tokenize(persistcookie, true, "\r\n")) {
						if (cookie.indexOf("=")>-1) {
							props.set("cookiename#",cookie.substring(0, cookie.indexOf('=')));
							props.set("cookievalue#", cookie.substring(cookie.indexOf('=')+1));	
						}
					}
				}
			}
			
			// The stored logon token is sent as a request header name and value pair.
			if (!StringUtil.isNullOrEmpty(dc.get("_persist_sapbotoken"))) {
				props.add("header:name", "X-SAP-LogonToken");
				props.add("header:value", dc.get("_persist_sapbotoken"));			
			}
		}
	}
	
	/**
	 * Returns whether a value was copied so the caller can fall back; a null or empty value leaves
	 * the request key untouched.
	 */
	private boolean copyConnectionValue(PropertyMap request, ConnectionSettings connection, String connectionKey, String requestKey) throws ProviderException {
		String value = connection.get(connectionKey);
		if (!StringUtil.isNullOrEmpty(value)) {
			request.set(requestKey, value);
			return true;
		}
		return false;
	}
}
