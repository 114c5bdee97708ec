/*
 * An in-memory IntegrationInterface for testing that tracks role names in a list and prints each
 * added definition to standard output as rendered JSON. A null RequestResult means success, and a
 * failure returns a result carrying one error. Any role name starting with "X" gives a simulated
 * error in both addRole and deleteRole.
 */
package branobex.integration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TestIntegration implements IntegrationInterface {

    List roles = null;

    public static void println(Object o) {
	System.out.println(o);
    }

    public void configure(Map args) throws Exception {
    }

    public String ping() throws Exception {
	return "Good morning starshine, the earth says hello!";
    }
    
    public List listRoles() throws Exception {
	return roles;
    }
    
    public RequestResult addRole(RoleDefinition def) throws Exception {
	RequestResult result = null;

	String name = def.getName();

	if (name == null) {
	    result = new RequestResult();
	    result.addError("Missing role name");
        } else if(name.startsWith("X")) {
	    result = new RequestResult();
	    result.addError("Simulated role definition error");
        } else {
	    // The list is created on the first add. The contains check keeps a name from being
	    // recorded twice when the same role is added again.
	    if (roles == null)
		roles = new ArrayList();
	    if (!roles.contains(name))
		roles.add(name);

	    // echo the rendered definition to stdout

	    Map map = def.toMap();
	    
	    String json = JsonUtil.render(map);
	    
	    println("TestIntegration.addRole:");
	    println(json);
	}

	return result;
    }

    public RequestResult deleteRole(String name) throws Exception {
	RequestResult result = null;

	if (name == null) {
	    result = new RequestResult();
	    result.addError("Missing role name");
        } else if(name.startsWith("X")) {
	    result = new RequestResult();
	    result.addError("Simulated role definition error");
        } else {
	    // A name that was never added gives a "Role does not exist" error, and so does any name
	    // when no role has been added yet.
	    if (roles == null || !roles.contains(name)) {
		result = new RequestResult();
		result.addError("Role does not exist");
            } else {
		roles.remove(name);
	    }
	}
	
	return result;
    }

    public void provision(String identity, ProvisioningPlan plan) throws Exception {
    }

    public RequestResult getRequestStatus(String requestID) throws Exception {
        throw new Exception("getRequestStatus: not implemented");
    }

}
