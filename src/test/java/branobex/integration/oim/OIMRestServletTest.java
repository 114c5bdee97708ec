/*
 * Drives the OIM web service end to end over HTTP: each test reads or provisions through the /oim/
 * paths and checks the JSON or debug text that comes back. All tests share one HttpClient and one
 * running server, so users created by one test (NEWUSER1 to NEWUSER3) stay visible to the others.
 * The helpers wrap a single-account provisioning plan and dig results out of the reply.
 */
package branobex.integration.oim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import branobex.integration.HttpClient;
import branobex.integration.JsonUtil;
import branobex.integration.TestServers;

/**
 * The OIM servlet with OIMIntegration, as web.xml joins them, over the in-memory OIM stand-in.
 * Tests that change data work on users of their own, or put back what they change.
 */
public class OIMRestServletTest {

    static String _url;
    /**
     * One client for every test; getBody holds only the last reply, so each helper reads it
     * straight after its own request.
     */
    static HttpClient _client = TestServers.admin();

    @BeforeClass
    public static void start() throws Exception {
        _url = TestServers.start() + "/oim/";
    }

    static Object get(String path) throws Exception {
        // The body is the assertion message, so a non-200 reply shows the server's error text; on
        // success the body is parsed as JSON.
        assertEquals(_client.getBody(), 200, _client.get(_url + path));
        return JsonUtil.parse(_client.getBody());
    }

    /**
     * Like get, but returns the raw text, for debug pages that are not JSON.
     */
    static String page(String path) throws Exception {
        assertEquals(200, _client.get(_url + path));
        return _client.getBody();
    }

    static Map user(String name) throws Exception {
        return (Map)get("user/" + name);
    }

    /**
     * Scans the user's accounts for the one whose resource equals the given name; gives null when
     * there is none, which the delete checks rely on.
     */
    static Map account(String user, String resource) throws Exception {
        List accounts = (List)user(user).get("accounts");
        for (Object a : accounts)
            if (resource.equals(((Map)a).get("resource")))
                return (Map)a;
        return null;
    }

    /**
     * Posts a plan of one account and gives back that account, with its results.
     */
    static Map provision(String identity, String account) throws Exception {
        // Wraps one account request in a plan of the form {"accounts": [...]} posted to
        // provision/<identity>; the reply has the same shape, so its first account is the one
        // sent, now carrying results.
        assertEquals(200, _client.post(_url + "provision/" + identity, "{\"accounts\": [" + account + "]}"));
        return (Map)((List)((Map)JsonUtil.parse(_client.getBody())).get("accounts")).get(0);
    }

    static Map result(Map request) {
        return (Map)request.get("result");
    }

    /**
     * Result of the i-th attribute request of an account, counted in the order posted; in
     * userLifeCycle index 3 is the Add of the group Nothing.
     */
    static Map attribute(Map account, int i) {
        return result((Map)((List)account.get("attributes")).get(i));
    }

    @Test
    public void userPages() throws Exception {
        // Uses containsAll rather than equals, because other tests add NEWUSER users to the same
        // server and test order is not fixed.
        assertTrue(((List)get("users")).containsAll(List.of("OIMUSER1", "OIMUSER2", "OIMUSER3")));
        Map user = user("OIMUSER1");
        assertEquals("Olive", user.get("Users.First Name"));
        assertEquals(List.of("Finance", "Staff"), user.get("Groups.Group Name"));
        // The reply is expected to leave out Users.Row Version here and the password field
        // UD_LDAP_PWD below.
        assertFalse(user.containsKey("Users.Row Version"));
        Map ldap = account("OIMUSER1", "LDAP");
        assertEquals("olive", ldap.get("UD_LDAP_UID"));
        assertEquals("Enabled", ldap.get("objectStatus"));
        // A pipe inside a child row value comes back escaped with a backslash: the Java literal
        // staff\\|member is the text staff\|member.
        assertEquals(List.of("staff\\|member"), ldap.get("UD_LDAPGRP"));
        assertFalse(ldap.containsKey("UD_LDAP_PWD"));
        // Dates come back as month/day/year text with no leading zeros, so only the start is
        // checked.
        assertTrue(((String)ldap.get("UD_LDAP_START")).startsWith("1/15/2024"));
        assertEquals(List.of("Process form version not found"), account("OIMUSER2", "Badge").get("IIQWarnings"));

        String html = page("debug/OIMUSER1");
        // The debug page lists each field as name = value<br>; the child row column
        // UD_LDAPGRP_GROUP shows staff alone, without the pipe part.
        assertTrue(html.contains("Users.User ID = OIMUSER1<br>"));
        assertTrue(html.contains("UD_LDAPGRP_GROUP = staff<br>"));
        // An unknown user on a read path gives status 500 with the exception text as body, unlike
        // provisioning, which reports it inside a 200 reply (see the last test).
        assertEquals(500, _client.get(_url + "user/NOBODY"));
        assertEquals("java.lang.Exception: Unknown user: NOBODY", _client.getBody().trim());
    }

    @Test
    public void groupPages() throws Exception {
        // The group list is checked in a fixed order: Finance, Staff, Audit.
        assertEquals(List.of("Finance", "Staff", "Audit"), get("groups"));
        assertEquals("Finance", ((Map)get("group/Finance")).get("Groups.Group Name"));
        assertTrue(page("groupdebug/Audit").startsWith("***Role***"));
        // An unknown group gives 500, while an unknown resource below gives 200 with an empty
        // field list.
        assertEquals(500, _client.get(_url + "group/Nothing"));
    }

    @Test
    public void resourcePages() throws Exception {
        assertEquals(List.of("LDAP", "Badge"), get("resources"));
        Map ldap = (Map)get("resource/LDAP");
        assertEquals("User ID", ldap.get("identityAttribute"));
        // The LDAP resource is expected to have five fields.
        assertEquals(5, ((List)ldap.get("fields")).size());
        assertEquals(Map.of("fields", List.of()), get("resource/Nothing"));
        String html = page("resourcedebug/LDAP");
        assertTrue(html.contains("Structure Utility.Latest Version = 2<br>"));
        assertTrue(html.contains("***Child Form: UD_LDAPGRP***"));
        // The debug page for an unknown resource still answers 200, with the message in its text.
        assertTrue(page("resourcedebug/Nothing").contains("*** Unknown resource: Nothing"));
    }

    @Test
    public void pingAndRequestStatus() throws Exception {
        assertEquals("OIM integration ready", get("ping"));
        // Only request id 7 is checked; its status reads success.
        assertEquals("success", ((Map)get("request/7")).get("status"));
    }

    @Test
    public void mainPrintsUsers() throws Exception {
        // Runs main against the same server with its standard output captured; it prints a
        // comma-separated user line and the user as JSON.
        String out = TestServers.output(() -> OIMIntegration.main(new String[0]));
        assertTrue(out, out.contains("OIMUSER1, Olive, Imhof"));
        assertTrue(out, out.contains("\"Users.User ID\" : \"OIMUSER1\""));
    }

    @Test
    public void userLifeCycle() throws Exception {
        // Create with a list value for Groups.Group Name puts the new user in both groups, in the
        // order given.
        Map created = provision("NEWUSER1", "{\"application\": \"OIM\", \"operation\": \"Create\", \"attributes\": [" +
            "{\"name\": \"Users.First Name\", \"value\": \"Nina\"}, {\"name\": \"Groups.Group Name\", \"value\": [\"Staff\", \"Audit\"]}]}");
        assertEquals("success", result(created).get("status"));
        assertEquals("Nina", user("NEWUSER1").get("Users.First Name"));
        assertEquals(List.of("Staff", "Audit"), user("NEWUSER1").get("Groups.Group Name"));
        // A second Create for the now existing NEWUSER1 is expected to apply its attributes,
        // setting Last Name to Nash.
        provision("NEWUSER1", "{\"application\": \"OIM\", \"operation\": \"Create\", \"attributes\": [{\"name\": \"Users.Last Name\", \"operation\": \"Set\", \"value\": \"Nash\"}]}");
        assertEquals("Nash", user("NEWUSER1").get("Users.Last Name"));

        // One Modify with Set, Add, Remove and an Add of an unknown group: the account result
        // stays success while only the fourth attribute carries the error.
        Map modified = provision("NEWUSER1", "{\"application\": \"OIM\", \"operation\": \"Modify\", \"attributes\": [" +
            "{\"name\": \"Users.Email\", \"operation\": \"Set\", \"value\": \"nina@example.com\"}," +
            "{\"name\": \"Groups.Group Name\", \"operation\": \"Add\", \"value\": \"Finance\"}," +
            "{\"name\": \"Groups.Group Name\", \"operation\": \"Remove\", \"value\": [\"Audit\"]}," +
            "{\"name\": \"Groups.Group Name\", \"operation\": \"Add\", \"value\": \"Nothing\"}]}");
        assertEquals("success", result(modified).get("status"));
        assertEquals(List.of("Unknown group: Nothing"), attribute(modified, 3).get("errors"));
        assertEquals("nina@example.com", user("NEWUSER1").get("Users.Email"));
        // Starting from Staff, Audit, adding Finance appends it and removing Audit drops it,
        // giving Staff, Finance.
        assertEquals(List.of("Staff", "Finance"), user("NEWUSER1").get("Groups.Group Name"));

        // Checks each user operation through Users.Status; after Delete the user can still be
        // read, with status Deleted.
        for (String[] step : new String[][] { { "Disable", "Disabled" }, { "Enable", "Active" }, { "Delete", "Deleted" } }) {
            assertEquals("success", result(provision("NEWUSER1", "{\"application\": \"OIM\", \"operation\": \"" + step[0] + "\"}")).get("status"));
            assertEquals(step[1], user("NEWUSER1").get("Users.Status"));
        }
        // Unlock on the shared OIMUSER2 is expected to set Users.Lock User to 0.
        assertEquals("success", result(provision("OIMUSER2", "{\"application\": \"OIM\", \"operation\": \"Unlock\"}")).get("status"));
        assertEquals("0", user("OIMUSER2").get("Users.Lock User"));

        Map refused = provision("NEWUSER1", "{\"application\": \"OIM\", \"operation\": \"Modify\", \"attributes\": [{\"name\": \"Users.Shoe Size\", \"value\": \"9\"}]}");
        // An unknown user attribute fails the whole account; the expected error is the text Error
        // encountered during provision joined directly to the cause.
        assertEquals(List.of("Error encountered during provisionUnknown or read-only user attribute: Users.Shoe Size"), result(refused).get("errors"));
    }

    @Test
    public void groupSetAddsAndRemoves() throws Exception {
        // Set replaces the group list: from Finance, Staff, a Set of Staff, Audit drops Finance
        // and adds Audit; a single string value then leaves only Finance.
        provision("NEWUSER2", "{\"application\": \"OIM\", \"operation\": \"Create\", \"attributes\": [{\"name\": \"Groups.Group Name\", \"value\": [\"Finance\", \"Staff\"]}]}");
        provision("NEWUSER2", "{\"application\": \"OIM\", \"operation\": \"Modify\", \"attributes\": [{\"name\": \"Groups.Group Name\", \"operation\": \"Set\", \"value\": [\"Staff\", \"Audit\"]}]}");
        assertEquals(List.of("Staff", "Audit"), user("NEWUSER2").get("Groups.Group Name"));
        provision("NEWUSER2", "{\"application\": \"OIM\", \"operation\": \"Modify\", \"attributes\": [{\"name\": \"Groups.Group Name\", \"operation\": \"Set\", \"value\": \"Finance\"}]}");
        assertEquals(List.of("Finance"), user("NEWUSER2").get("Groups.Group Name"));
    }

    @Test
    public void accountLifeCycleWithChildRows() throws Exception {
        // Creates the OIM user NEWUSER3 first, so the LDAP account below has a user to belong to.
        provision("NEWUSER3", "{\"application\": \"OIM\", \"operation\": \"Create\"}");
        // Account request prefix for LDAP with native identity nu3; each use appends the operation
        // and then either the closing brace or the attributes.
        String ldap = "{\"application\": \"LDAP\", \"nativeIdentity\": \"nu3\", \"operation\": ";
        Map created = provision("NEWUSER3", ldap + "\"Create\", \"attributes\": [" +
            "{\"name\": \"UD_LDAP_DEPT\", \"operation\": \"Set\", \"value\": \"Audit\"}," +
            "{\"name\": \"UD_LDAPGRP\", \"operation\": \"Add\", \"value\": [\"a|member\", \"b|guest\"]}]}");
        assertEquals("success", result(created).get("status"));
        Map account = account("NEWUSER3", "LDAP");
        // The native identity lands in UD_LDAP_UID, and a new account shows status Provisioned,
        // not Enabled.
        assertEquals("nu3", account.get("UD_LDAP_UID"));
        assertEquals("Provisioned", account.get("objectStatus"));
        assertEquals(List.of("a\\|member", "b\\|guest"), account.get("UD_LDAPGRP"));

        // Adding a|member again is expected not to duplicate it: the rows go from a, b to a, c
        // after removing b|guest and adding c|owner.
        provision("NEWUSER3", ldap + "\"Modify\", \"attributes\": [" +
            "{\"name\": \"UD_LDAP_DEPT\", \"operation\": \"Set\", \"value\": \"Finance\"}," +
            "{\"name\": \"UD_LDAP_START\", \"operation\": \"Set\", \"value\": \"2025-02-01\"}," +
            "{\"name\": \"UD_LDAPGRP\", \"operation\": \"Add\", \"value\": [\"a|member\", \"c|owner\"]}," +
            "{\"name\": \"UD_LDAPGRP\", \"operation\": \"Remove\", \"value\": \"b|guest\"}]}");
        account = account("NEWUSER3", "LDAP");
        assertEquals("Finance", account.get("UD_LDAP_DEPT"));
        // The posted 2025-02-01 reads back starting with 2/1/2025.
        assertTrue(((String)account.get("UD_LDAP_START")).startsWith("2/1/2025"));
        assertEquals(List.of("a\\|member", "c\\|owner"), account.get("UD_LDAPGRP"));

        // Set keeps a, removes c and adds d
        provision("NEWUSER3", ldap + "\"Modify\", \"attributes\": [{\"name\": \"UD_LDAPGRP\", \"operation\": \"Set\", \"value\": [\"d|guest\", \"a|member\"]}]}");
        // The kept row a stays ahead of the added d, even though d was posted first.
        assertEquals(List.of("a\\|member", "d\\|guest"), account("NEWUSER3", "LDAP").get("UD_LDAPGRP"));

        Map failed = provision("NEWUSER3", ldap + "\"Modify\", \"attributes\": [{\"name\": \"UD_NONE\", \"operation\": \"Set\", \"value\": \"x\"}]}");
        // An unknown field fails only that attribute, with status failure and a message naming the
        // field and the resource.
        assertEquals(List.of("No field or form named UD_NONE in resource LDAP"), attribute(failed, 0).get("errors"));
        assertEquals("failure", attribute(failed, 0).get("status"));

        // disable and enable act on Enabled and Disabled accounts only
        assertEquals(List.of("Ignoring disable of object with status: Provisioned"), result(provision("NEWUSER3", ldap + "\"Disable\"}")).get("warnings"));
        // Enable, like Disable, leaves a Provisioned account alone and answers with a warning.
        assertEquals(List.of("Ignoring enable of object with status: Provisioned"), result(provision("NEWUSER3", ldap + "\"Enable\"}")).get("warnings"));
        // Delete of a Provisioned account gives no warnings and removes it, so the lookup then
        // finds no LDAP account.
        assertNull(result(provision("NEWUSER3", ldap + "\"Delete\"}")).get("warnings"));
        assertNull(account("NEWUSER3", "LDAP"));
    }

    @Test
    public void enabledAccountIsDisabledEnabledButNotDeleted() throws Exception {
        // Disable then Enable returns the Badge account B-1002 of OIMUSER2 to Enabled, and the
        // refused Delete leaves it in place.
        String badge = "{\"application\": \"Badge\", \"nativeIdentity\": \"B-1002\", \"operation\": ";
        provision("OIMUSER2", badge + "\"Disable\"}");
        assertEquals("Disabled", account("OIMUSER2", "Badge").get("objectStatus"));
        provision("OIMUSER2", badge + "\"Enable\"}");
        assertEquals("Enabled", account("OIMUSER2", "Badge").get("objectStatus"));
        assertEquals(List.of("Ignoring delete of object with status: Enabled"), result(provision("OIMUSER2", badge + "\"Delete\"}")).get("warnings"));
    }

    @Test
    public void unmanagedApplicationAndUnknownUserFail() throws Exception {
        Map unmanaged = provision("OIMUSER3", "{\"application\": \"AD\", \"nativeIdentity\": \"ola\", \"operation\": \"Create\"}");
        // AD is not a managed resource, so the request gets an error inside a 200 reply.
        assertEquals(List.of("Unmanged resource in provisioning plan: AD"), result(unmanaged).get("errors"));
        Map unknown = provision("NOBODY", "{\"application\": \"OIM\", \"operation\": \"Modify\"}");
        // An unknown user in a plan is reported in the result errors, not as status 500 as on the
        // read paths.
        assertEquals(List.of("Unknown user: NOBODY"), result(unknown).get("errors"));
    }
}
