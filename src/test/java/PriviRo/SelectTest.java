/*
 * Runs SQL SELECT statements on the Planner tables through the Graph helpers rows and error, and
 * checks the exact result rows, each row's columns joined with a bar in column order. An optional
 * second string passes connection properties. The tests cover filters, computed columns, IN
 * batches, rows expanded per checklist item or assignee, labels, resuming from a next link,
 * throttling retries and error messages.
 */
package PriviRo;

import static PriviRo.Graph.error;
import static PriviRo.Graph.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

/** SELECT on the Planner tables through the driver, against the stand-in paging by two. */
public class SelectTest {
  @Test
  public void plansOfTheSignedInUser() throws Exception {
    assertEquals(List.of("p1|Launch", "p2|Events"), rows("SELECT Id, Title FROM Plans"));
    assertEquals(List.of("p1|g1", "p2|g1"), rows("SELECT Id, GroupId FROM Plans WHERE GroupId = 'g1'"));
  }

  @Test
  public void tasksOfAPlanPageAndCompute() throws Exception {
    assertEquals(List.of("t1|Write brief|100", "t2|Design logo|50", "t3|Check trademark|0"), rows("SELECT Id, Title, PercentComplete FROM Tasks WHERE PlanId = 'p1'"));
    // Adding 10 turns PercentComplete into a double, so 100 becomes 110.0 and 0 becomes 10.0.
    assertEquals(List.of("Write brief|110.0", "Design logo|60.0", "Check trademark|10.0"), rows("SELECT Title, PercentComplete + 10 AS P FROM Tasks WHERE PlanId = 'p1'"));
    assertEquals(List.of("t1"), rows("SELECT Id FROM Tasks WHERE PercentComplete = 100"));
  }

  @Test
  public void inOnAnIdGoesAsOneBatch() throws Exception {
    assertEquals(List.of("t1|b1", "t2|b1", "t4|b3", "t5|b3"), rows("SELECT Id, BucketId FROM Tasks WHERE BucketId IN ('b1', 'b3')"));
    assertEquals(List.of("t1", "t4"), rows("SELECT Id FROM Tasks WHERE Id IN ('t1', 't4')"));
    // A task with no checklist items still gives one row, with ChecklistId printed as null, as t2
    // shows.
    assertEquals(List.of("t1|c1", "t1|c2", "t2|null"), rows("SELECT Id, ChecklistId FROM TaskDetails WHERE PlanId IN ('p1', 'p2') AND BucketId = 'b1'"));
  }

  @Test
  public void labelsComeFromThePlanCategories() throws Exception {
    // A task without categories gets an empty Labels value, so its row ends in a bare bar.
    assertEquals(List.of("Write brief|Urgent, Design", "Design logo|Design", "Order food|"), rows("SELECT Title, Labels FROM Tasks", "IncludeLabels=true"));
  }

  @Test
  public void taskDetailsGiveARowPerChecklistItem() throws Exception {
    assertEquals(List.of("t1|The launch brief|c1|Outline|true", "t1|The launch brief|c2|Review|false"),
        rows("SELECT Id, Description, ChecklistId, Title, IsChecked FROM TaskDetails WHERE Id = 't1'"));
    // Without a filter, each task with details appears once per checklist item, or once with null
    // if it has none.
    assertEquals(List.of("t1|c1", "t1|c2", "t2|null", "t5|null"), rows("SELECT Id, ChecklistId FROM TaskDetails"));
    assertEquals(List.of("t1|c1", "t1|c2", "t4|c3"), rows("SELECT Id, ChecklistId FROM TaskDetails WHERE Id IN ('t1', 't4')"));
  }

  @Test
  public void taskAssignmentsGiveARowPerAssignee() throws Exception {
    assertEquals(List.of("t1|u1", "t2|u1", "t2|u2"), rows("SELECT Id, AssignedToUser FROM TaskAssignments WHERE PlanId = 'p1'"));
  }

  @Test
  public void groupsAndUsers() throws Exception {
    assertEquals(List.of("g1", "g2"), rows("SELECT Id FROM Groups"));
    // With Scope=NoAdminConsent only g1 is listed, against g1 and g2 above.
    assertEquals(List.of("g1"), rows("SELECT Id FROM Groups", "Scope=NoAdminConsent"));
    assertEquals(List.of("u1|Megan Bowen", "u2|Alex Wilber", "u3|Lee Gu"), rows("SELECT Id, DisplayName FROM Users"));
  }

  @Test
  public void aCallersNextLinkGivesThatPage() throws Exception {
    // Filtering on the pseudo-column rows@next makes the read start from that URL, so only t5
    // comes back.
    assertEquals(List.of("t5"), rows("SELECT Id FROM Tasks WHERE [rows@next] = '" + Graph.BASE + "v1.0/me/planner/tasks?%24skip=2'"));
  }

  @Test
  public void throttledRequestsAreRetriedOnce() throws Exception {
    for (String sql : new String[] { "SELECT Id FROM Tasks WHERE PlanId = 'p1'", "SELECT Id FROM Tasks WHERE BucketId IN ('b1', 'b2')" }) {
      // Each query throttles a different request path: the plan's task list for the plain filter,
      // and the b2 bucket's task list for the IN batch.
      Graph.throttle(sql.contains("IN") ? "planner/buckets/b2/tasks" : "planner/plans/p1/tasks");
      long start = System.currentTimeMillis();
      assertEquals(List.of("t1", "t2", "t3"), rows(sql));
      // At least a second passes, so the driver waited and retried instead of failing.
      assertTrue(System.currentTimeMillis() - start >= 1000);
    }
  }

  @Test
  public void accessAndPermissionErrors() throws Exception {
    assertEquals("Access token is empty or is not valid.", error("SELECT * FROM Plans", "OAuthAccessToken="));
    assertEquals("You do not have the required permissions to access this item.", error("SELECT * FROM Groups WHERE Id = 'g2'", ""));
    // An unknown task Id gives null, meaning no error is raised.
    assertEquals(null, error("SELECT * FROM Tasks WHERE Id = 'nope'", ""));
    // Filtering Plans on a group the user cannot read gives no rows, while querying Groups by that
    // Id raises the permission error.
    assertEquals(List.of(), rows("SELECT * FROM Plans WHERE GroupId = 'g2'"));
  }
}
