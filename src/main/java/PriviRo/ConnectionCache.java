package PriviRo;

import java.util.Hashtable;

/** What a connection keeps between its queries, such as the label map. */
public class ConnectionCache extends Hashtable<String, Object> {
}
