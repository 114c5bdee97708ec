/*
 * Runs IIQClient against the server that TestServers starts before the tests. The tests cover
 * main's printed output, calls whose JSON-text answers are parsed with JsonUtil, a role request
 * that changes an identity and is then listed, and the exceptions thrown for refused credentials
 * and unknown names. Error replies surface as exceptions whose message starts with the HTTP
 * status.
 */
package branobex.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * IIQClient against the IdentityIQ stand-in, with the settings of iiqclient.properties.
 */
public class IIQClientTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServers.start();
    }

    @Test
    public void mainPingsTheDefaultOrGivenServer() throws Exception {
        // With no argument, main pings the default server and prints the reply. Given a URL on
        // port 1, where nothing listens, it prints the connection exception instead of throwing.
        String out = TestServers.output(() -> IIQClient.main(new String[0]));
        assertEquals("IIQ says: IdentityIQ stand-in is alive", out.trim());
        out = TestServers.output(() -> IIQClient.main(new String[] { "http://localhost:1/identityiq" }));
        assertTrue(out, out.startsWith("java.net.ConnectException"));
    }

    @Test
    public void callsAnswerFromTheServersData() throws Exception {
        IIQClient client = new IIQClient();
        // authenticate returns the raw JSON reply, so the success string keeps its quotes.
        assertEquals("\"success\"", client.authenticate());
        assertEquals(List.of("Role Accounts Payable conflicts with role Auditor"),
                     client.checkRolePolicies("Aaron.Nichols", List.of("Auditor", "Staff")));
        // A null role list gets an empty list back, not an error.
        assertEquals(List.of(), client.checkRolePolicies("Aaron.Nichols", null));
        assertEquals(List.of("Accounts Receivable", "Auditor"),
                     JsonUtil.parse(client.rolesAssignable(Map.of("start", "1", "limit", "2"))));
        Map identity = (Map)JsonUtil.parse(client.showIdentity("Aaron.Nichols"));
        assertEquals(List.of("Accounts Payable"), identity.get("roles"));
        assertEquals(List.of("Adam.Kennedy"), JsonUtil.parse(client.getIdentityList("Ad")));
    }

    @Test
    public void roleRequestsChangeRolesAndAreListed() throws Exception {
        // Logs in as Alan.Bradley. The request made below is expected as the last entry of this
        // user's listed role requests.
        IIQClient client = new IIQClient("Alan.Bradley", "alan1");
        Map result = (Map)JsonUtil.parse(client.updateIdentityRoleReferences("Adam.Kennedy", List.of("Staff"), List.of("Auditor")));
        assertEquals("success", result.get("status"));
        Map identity = (Map)JsonUtil.parse(client.showIdentity("Adam.Kennedy"));
        assertEquals(List.of("Staff"), identity.get("roles"));
        List requests = (List)JsonUtil.parse(client.userRequestsIdentityRoles());
        assertEquals("Adam.Kennedy", ((Map)requests.get(requests.size() - 1)).get("identity"));

        // An unassignable role is reported in the result's errors rather than thrown.
        result = (Map)JsonUtil.parse(client.updateIdentityRoleReferences("Adam.Kennedy", List.of("Janitor"), null));
        assertEquals(List.of("Role is not assignable: Janitor"), result.get("errors"));
    }

    @Test
    public void refusalsAndUnknownNamesThrow() throws Exception {
        try {
            new IIQClient("spadmin", "wrong").authenticate();
            fail();
        }
        catch (Exception e) {
            // The message starts with the status, 401 here; below it is 404 followed by the
            // server's text.
            assertTrue(e.getMessage(), e.getMessage().startsWith("401"));
        }
        try {
            new IIQClient().showIdentity("Nobody");
            fail();
        }
        catch (Exception e) {
            assertEquals("404: Unknown identity: Nobody", e.getMessage());
        }
    }
}
