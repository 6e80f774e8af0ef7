package PriviRo;

import java.util.ArrayDeque;

/** The next-page links a query run leaves; the script run fetches each in turn. */
public class PageProvider extends ArrayDeque<String> {
}
