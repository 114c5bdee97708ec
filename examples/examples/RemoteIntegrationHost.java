/*
 * Drives RemoteIntegration the way a host would. It builds a config map with url, username and
 * password and passes it to configure before any other call. It then pings, adds a bare role and a
 * nested role, lists the roles, deletes one known and one unknown role, and lists again. Last it
 * asks for a request status. Results are printed with printResult and role lists with printList.
 */
package examples;

import java.util.HashMap;
import java.util.Map;

import branobex.integration.RemoteIntegration;
import branobex.integration.RoleDefinition;
import branobex.integration.RoleEntitlement;
import branobex.integration.RoleResource;

/**
 * Plays the identity server that loads RemoteIntegration: configures it, then calls it against the
 * integration servlet. Arguments: url, username, password.
 */
public class RemoteIntegrationHost {

    public static void main(String[] args) throws Exception {
        Map config = new HashMap();
        // Each argument is optional by position and falls back to a local default when absent.
        // With one argument, only the URL changes.
        config.put(RemoteIntegration.ARG_URL, args.length > 0 ? args[0] : "http://localhost:8081/integration");
        config.put(RemoteIntegration.ARG_USERNAME, args.length > 1 ? args[1] : "spadmin");
        config.put(RemoteIntegration.ARG_PASSWORD, args.length > 2 ? args[2] : "admin");

        RemoteIntegration integration = new RemoteIntegration();
        integration.configure(config);

        RemoteIntegration.println("ping: " + integration.ping());

        // Helpdesk carries only a name. Payroll also has an owner attribute and one LDAP resource
        // whose memberOf entitlement holds one value. Between them, both a bare definition and a
        // nested one are sent.
        RoleDefinition plain = new RoleDefinition();
        plain.setName("Helpdesk");
        RoleDefinition full = new RoleDefinition();
        full.setName("Payroll");
        full.put("owner", "spadmin");
        RoleResource resource = new RoleResource();
        resource.setName("LDAP");
        RoleEntitlement entitlement = new RoleEntitlement();
        entitlement.setName("memberOf");
        entitlement.add("cn=payroll");
        resource.add(entitlement);
        full.add(resource);
        RemoteIntegration.printResult("addRole Helpdesk:", integration.addRole(plain));
        RemoteIntegration.printResult("addRole Payroll:", integration.addRole(full));

        RemoteIntegration.printList("listRoles:", integration.listRoles());
        RemoteIntegration.printResult("deleteRole Helpdesk:", integration.deleteRole("Helpdesk"));
        // An unknown role is expected to come back as a failure result rather than an exception;
        // the servlet test sees the error Role does not exist.
        RemoteIntegration.printResult("deleteRole Unknown:", integration.deleteRole("Unknown"));
        RemoteIntegration.printList("listRoles:", integration.listRoles());

        // With the servlet's TestIntegration handler this call fails with a 500 and throws. The
        // catch prints the message, so the run still ends normally.
        try {
            RemoteIntegration.printResult("getRequestStatus 1:", integration.getRequestStatus("1"));
        }
        catch (Exception e) {
            RemoteIntegration.println("getRequestStatus 1: " + e.getMessage());
        }
    }
}
