package PriviRo;

/** A request whose rows the caller takes back at once, rather than through a ResultHandler. */
public class FetchOperation extends SearchOperation {
}
