/*
 * One call that prepares a query for a request, failing with ProviderException.
 */
package PriviRo;

public interface QueryHandler {
  void prepareQuery(RequestContext request) throws ProviderException;
}
