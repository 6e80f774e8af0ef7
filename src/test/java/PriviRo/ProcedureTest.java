/*
 * Runs the scripts that reach the network against the server started by Graph: the connection
 * check, token exchange and refresh, and board-format updates.
 */
package PriviRo;

import static PriviRo.Graph.error;
import static PriviRo.Graph.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

/** The scripts that reach the network, against the stand-in. */
public class ProcedureTest {
  @Test
  public void sysConnectChecksTheToken() {
    assertEquals(null, error("SELECT * FROM sys_connect", ""));
    assertEquals("Access token is empty or is not valid.", error("SELECT * FROM sys_connect", "OAuthAccessToken=bad"));
  }

  @Test
  public void tokensFromACodeAndFromARefreshTokenWork() throws Exception {
    // The access-token row is split at '|': column 0 is used as the access token and column 2 as
    // the refresh token.
    String[] tokens = rows("EXEC GetOAuthAccessToken AuthMode = 'WEB', Verifier = 'code-megan', CallbackUrl = 'http://localhost:33333'").get(0).split("\\|");
    assertEquals(List.of("p1", "p2"), rows("SELECT Id FROM Plans", "OAuthAccessToken=" + tokens[0]));
    String refreshed = rows("EXEC RefreshOAuthAccessToken OAuthRefreshToken = '" + tokens[2] + "'").get(0);
    // The refreshed row must hold an access token, a refresh token and 3599.
    assertTrue(refreshed, refreshed.matches("access-[^|]+\\|refresh-[^|]+\\|3599"));
    assertTrue(error("EXEC GetOAuthAccessToken Verifier = 'wrong'", "").startsWith("AADSTS70000"));
  }

  @Test
  public void boardFormatsAreUpdatedWithTheirEtag() throws Exception {
    assertEquals(List.of("A1"), rows("EXEC UpdateBucketTaskBoardFormat TaskId = 't3', OrderHint = 'A1'"));
    assertEquals(List.of("B1"), rows("EXEC UpdateProgressTaskBoardFormat TaskId = 't3', OrderHint = 'B1'"));
    // A second update of the same format must also succeed, so each update has to pick up the
    // current etag.
    assertEquals(List.of("B2"), rows("EXEC UpdateProgressTaskBoardFormat TaskId = 't3', OrderHint = 'B2'"));
    assertEquals(List.of(" !|C1"), rows("EXEC UpdateAssignedToTaskBoardTaskFormat TaskId = 't2', UserId = 'u2', OrderHint = 'C1'"));
    PropertyMap props = new SecurePropertyMap();
    props.set("url", Graph.BASE + "v1.0/planner/tasks/t3/progressTaskBoardFormat");
    props.set("OAuthAccessToken", "token-megan");
    // Fetching the format directly confirms that the last value, B2, was stored.
    assertEquals("B2", new FetchOperation().run(props).get(0).get("orderhint"));
  }
}
