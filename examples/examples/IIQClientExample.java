/*
 * Runs each IIQClient call once, in order, and prints each answer through IIQClient.println.
 * Nothing is caught, so the first call that throws ends main.
 */
package examples;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import branobex.integration.IIQClient;

/**
 * Makes each public IIQClient call against the IdentityIQ server named in iiqclient.properties
 * and prints the answers.
 */
public class IIQClientExample {

    public static void main(String[] args) throws Exception {
        IIQClient client = new IIQClient();
        client.setTrace(true);

        IIQClient.println("ping: " + client.ping());
        IIQClient.println("authenticate: " + client.authenticate());
        IIQClient.println("checkRolePolicies: " +
            client.checkRolePolicies("Aaron.Nichols", Arrays.asList("Accounts Receivable", "Staff")));

        // A raw Map lets the paging values go in as strings, as the test's query also sends them.
        // Start 1 with limit 2 asks for a window of two assignable roles.
        Map query = new HashMap();
        query.put("start", "1");
        query.put("limit", "2");
        IIQClient.println("rolesAssignable: " + client.rolesAssignable(query));

        IIQClient.println("showIdentity: " + client.showIdentity("Alan.Bradley"));
        IIQClient.println("getIdentityList: " + client.getIdentityList("A"));
        // The first list holds the roles to assign; the test shows a not-assignable error reported
        // for a role in that list.
        IIQClient.println("updateIdentityRoleReferences: " +
            client.updateIdentityRoleReferences("Alan.Bradley", Arrays.asList("Auditor"), Arrays.asList("Staff")));
        IIQClient.println("userRequestsIdentityRoles: " + client.userRequestsIdentityRoles());
    }
}
