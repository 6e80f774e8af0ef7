/*
 * Names a comparator type for ordering result rows.
 */
package PriviRo;

import java.util.Comparator;

interface ResultComparator extends Comparator<ResultRow> {

}
