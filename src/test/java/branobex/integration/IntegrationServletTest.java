/*
 * Tests the integration servlet that TestServers serves under /integration, using
 * RemoteIntegration and raw HttpClient requests. Through RemoteIntegration it covers ping, the
 * add, list and delete cycle of roles, role errors returned as results, and a handler error thrown
 * as an exception. Raw requests reach paths, bodies and credentials RemoteIntegration would not
 * send, to check the servlet's 500 texts, the provision echo and the credential checks. One test
 * starts its own servlet without authentication. Deletes are sent as a POST with method=delete.
 */
package branobex.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The integration servlet with TestIntegration, as web.xml joins them, driven through
 * RemoteIntegration and HttpClient.
 */
public class IntegrationServletTest {

    /**
     * Set once in start, before any test runs.
     */
    static String _url;

    @BeforeClass
    public static void start() throws Exception {
        _url = TestServers.start() + "/integration";
    }

    /**
     * Builds a newly configured RemoteIntegration on each call, with Aaron.Nichols's credentials.
     */
    static RemoteIntegration remote() throws Exception {
        Map config = new HashMap();
        config.put(RemoteIntegration.ARG_URL, _url);
        config.put(RemoteIntegration.ARG_USERNAME, "Aaron.Nichols");
        config.put(RemoteIntegration.ARG_PASSWORD, "aaron1");
        RemoteIntegration remote = new RemoteIntegration();
        remote.configure(config);
        return remote;
    }

    static RoleDefinition role(String name) {
        RoleDefinition def = new RoleDefinition();
        def.setName(name);
        return def;
    }

    @Test
    public void pingGreets() throws Exception {
        assertEquals("Good morning starshine, the earth says hello!", remote().ping());
    }

    @Test
    public void rolesAreAddedListedAndDeleted() throws Exception {
        RemoteIntegration remote = remote();
        RoleDefinition def = role("Sales");
        RoleResource res = new RoleResource();
        res.setName("LDAP");
        RoleEntitlement ent = new RoleEntitlement();
        ent.setName("memberOf");
        ent.add("cn=sales");
        res.add(ent);
        def.add(res);

        // addRole returns null on success. The output captured during the call must show the
        // entitlement values rendered as a JSON list, which proves the nested resource reached the
        // handler.
        String echo = TestServers.output(() -> assertNull(remote.addRole(def)));
        assertTrue(echo, echo.contains("\"values\" : [\"cn=sales\"]"));
        assertTrue(remote.listRoles().contains("Sales"));
        // The same delete sent raw with TestServers.admin gets a 500, and the role is still listed
        // afterwards.
        assertEquals(500, TestServers.admin().get(_url + "/role/Sales?method=delete"));
        assertTrue(remote.listRoles().contains("Sales"));

        assertNull(remote.deleteRole("Sales"));
        assertTrue(!remote.listRoles().contains("Sales"));
        // Deleting a role that is already gone does not throw; it returns a failure result
        // carrying the handler's error.
        RequestResult again = remote.deleteRole("Sales");
        assertEquals(List.of("Role does not exist"), again.getErrors());
        assertTrue(again.isFailure());
    }

    @Test
    public void badRoleNamesFail() throws Exception {
        RemoteIntegration remote = remote();
        // The name Xenon triggers the handler's simulated error for both add and delete, and a
        // null name gets its own error. Each comes back as a result, not an exception.
        assertEquals(List.of("Simulated role definition error"), remote.addRole(role("Xenon")).getErrors());
        assertEquals(List.of("Missing role name"), remote.addRole(role(null)).getErrors());
        assertEquals(List.of("Simulated role definition error"), remote.deleteRole("Xenon").getErrors());
    }

    @Test
    public void requestStatusIsAnErrorOfTheHandler() throws Exception {
        try {
            remote().getRequestStatus("1");
            fail();
        }
        catch (Exception e) {
            // An exception inside the handler becomes a 500 whose body starts with the exception
            // class and message. RemoteIntegration rethrows it with the status in front.
            assertTrue(e.getMessage(), e.getMessage().startsWith("500: java.lang.Exception: getRequestStatus: not implemented"));
        }
        HttpClient client = TestServers.admin();
        // Without an ID segment, the servlet refuses the request with its own message.
        assertEquals(500, client.get(_url + "/request"));
        assertEquals("Missing request ID argument", client.getBody().trim());
    }

    @Test
    public void provisionReturnsThePlan() throws Exception {
        HttpClient client = TestServers.admin();
        // The value holds a raw newline character inside the JSON string, and the plan sent back
        // must still contain it.
        String plan = "{\"identity\": \"bob\", \"accounts\": [{\"application\": \"AD\", \"operation\": \"Modify\"," +
            " \"attributes\": [{\"name\": \"title\", \"operation\": \"Set\", \"value\": \"Clerk\nSenior\"}]}]}";
        assertEquals(200, client.post(_url + "/provision/bob", plan));
        // A 200 reply carries the plan itself, so it parses back into a ProvisioningPlan.
        ProvisioningPlan back = new ProvisioningPlan((Map)JsonUtil.parse(client.getBody()));
        assertEquals("bob", back.getIdentity());
        ProvisioningPlan.AccountRequest account = (ProvisioningPlan.AccountRequest)back.getAccountRequests().get(0);
        assertEquals("AD", account.getApplication());
        assertEquals("Clerk\nSenior", ((ProvisioningPlan.AttributeRequest)account.getAttributeRequests().get(0)).getValue());

        // The identity comes from the path, so a missing segment fails even with a valid body. A
        // JSON array body fails because a plan must be an object.
        assertEquals(500, client.post(_url + "/provision", plan));
        assertEquals("Missing identity argument", client.getBody().trim());
        assertEquals(500, client.post(_url + "/provision/bob", "[]"));
        assertEquals("Invalid JSON ProvisioningPlan", client.getBody().trim());
    }

    @Test
    public void credentialsAreChecked() throws Exception {
        HttpClient none = new HttpClient();
        // Credentials are accepted from the Authorization header or from the authnUsername and
        // authnPassword query parameters. With neither, or with a wrong password in either, the
        // reply is 401.
        assertEquals(401, none.get(_url + "/ping"));
        assertEquals(200, none.get(_url + "/ping?authnUsername=spadmin&authnPassword=admin"));
        assertEquals(401, none.get(_url + "/ping?authnUsername=spadmin&authnPassword=wrong"));

        HttpClient wrong = new HttpClient();
        wrong.setAuthentication("spadmin", "wrong");
        assertEquals(401, wrong.get(_url + "/ping"));
    }

    @Test
    public void noAuthenticationSkipsTheCheck() throws Exception {
        // Port 0 lets Jetty pick a free port, which is read back from the connector after start.
        Server jetty = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder holder = context.addServlet(IntegrationServlet.class, "/open/*");
        holder.setInitParameter("handler", TestIntegration.class.getName());
        // With noAuthentication set, a client sending no credentials still gets 200.
        holder.setInitParameter("noAuthentication", "true");
        jetty.setHandler(context);
        jetty.start();
        try {
            HttpClient client = new HttpClient();
            int port = ((ServerConnector)jetty.getConnectors()[0]).getLocalPort();
            assertEquals(200, client.get("http://localhost:" + port + "/open/ping"));
        }
        finally {
            jetty.stop();
        }
    }

    @Test
    public void badRequestsGetTheServletsErrors() throws Exception {
        HttpClient client = TestServers.admin();
        // A truncated JSON body fails in the parser, and the parser's message appears in the body
        // after the exception class.
        assertEquals(500, client.post(_url + "/role", "{\"name\": \"Open"));
        assertTrue(client.getBody(), client.getBody().startsWith("java.lang.Exception: Unterminated string"));
        assertEquals(500, client.post(_url + "/role", "[1, 2]"));
        assertEquals("Invalid JSON RoleDefinition: [1, 2]", client.getBody().trim());
        assertEquals(500, client.get(_url + "/nothing"));
        assertEquals("Unsupported GET resource: nothing", client.getBody().trim());
        assertEquals(500, client.post(_url + "/nothing", "{}"));
        assertEquals("Unsupported POST resource: nothing", client.getBody().trim());
        // A POST with method=delete is routed as a DELETE. An unsupported method value gets 405,
        // not a 500.
        assertEquals(500, client.post(_url + "/nothing?method=delete", null));
        assertEquals("Unsupported DELETE resource: nothing", client.getBody().trim());
        assertEquals(405, client.post(_url + "/role?method=put", null));
    }
}
