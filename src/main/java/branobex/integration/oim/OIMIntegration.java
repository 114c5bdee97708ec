/*
 * Implements IntegrationInterface for OIM by delegating to a UserManager and a GroupManager that
 * share one OIMContext built in the constructor. ping reports the state of the context's utility
 * factory, and provision hands plans to the user manager. getRequestStatus reports success for
 * every request id. The debugging methods pass straight through to the managers and the context
 * for the REST servlet and for main, and shutdown shuts down the shared context.
 */
package branobex.integration.oim;

import Thor.API.tcUtilityFactory;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.integration.IntegrationInterface;
import branobex.integration.JsonUtil;
import branobex.integration.ProvisioningPlan;
import branobex.integration.RequestResult;
import branobex.integration.RoleDefinition;

public class OIMIntegration implements IntegrationInterface {

    private static Log log = LogFactory.getLog(OIMIntegration.class);

    OIMContext _context;
    UserManager _userManager;
    GroupManager _groupManager;

    /**
     * One context is created per integration and passed to both managers, so both work through the
     * context that shutdown later shuts down.
     */
    public OIMIntegration() {
        _context = new OIMContext();
        _userManager = new UserManager(_context);
        _groupManager = new GroupManager(_context);
    }

    public void configure(Map args) throws Exception {
    }

    public void shutdown() {
        _context.shutdown();
    }

    //
    // IntegrationInterface
    //

    public String ping() throws Exception {

        if (log.isInfoEnabled()) { 
            log.info("ping");
        }

        // Null means no problem has been found yet. Each failure branch sets a message, and the
        // later null check substitutes the ready text. For example, a factory that exists but
        // reports isAlive as false gives "tcUtilityFactory created but not alive".
        String response = null;
        
        try {
            tcUtilityFactory factory = _context.getUtilityFactory();
            if (factory == null)
                response = "tcUtilityFactory not created";
            else if (!factory.isAlive())
                response = "tcUtilityFactory created but not alive";
        }
        catch (Throwable t) {
            // Any Throwable, including one raised while the factory is created, becomes a response
            // string, so ping returns a message instead of throwing for factory problems.
            if (log.isErrorEnabled()) 
                log.error(t.getMessage(), t);
            response = "tcUtilityFactory creation exception";
        }

        if (response == null)
            response = "OIM integration ready";

        if (log.isInfoEnabled()) { 
            log.info("ping response: " + response);
        }

        return response;
    }

    public List listRoles() throws Exception {
        return null;
    }

    public RequestResult addRole(RoleDefinition def) throws Exception {
        return null;
    }

    public RequestResult deleteRole(String roleName) throws Exception {
        return null;
    }

    public void provision(String identity, ProvisioningPlan plan) throws Exception {
        _userManager.provision(identity, plan);
    }
    
    public RequestResult getRequestStatus(String requestID) 
        throws Exception {

        RequestResult result = new RequestResult();
        result.setStatus("success");

        return result;
    }

    //
    // Debugging
    //

    public List getUsers() throws Exception {
        return _userManager.getUsers();
    }

    public List getUsersSummary() throws Exception {
        return _userManager.getUsersSummary();
    }

    public Map getUser(String name) throws Exception {
        return _userManager.getUser(name);
    }

    public List renderUser(String name) throws Exception {
        return _userManager.renderUser(name);
    }

    public List renderRole(String name) throws Exception {
        return null;
    }

    public List getGroups() throws Exception {
        return _groupManager.getGroups();
    }

    public Map getGroup(String name) throws Exception {
        return _groupManager.getGroup(name);
    }

    public List renderGroup(String name) throws Exception {
        return _groupManager.renderGroup(name);
    }

    public List getResources() throws Exception {
        return _context.getResourceNames();
    }

    public Map getResource(String name) throws Exception {
        return _context.getResourceObject(name);
    }

    public List renderResource(String name) throws Exception {
        return _context.renderResource(name);
    }

    //
    // Static Debug Test
    //

    public static void main(String[] args) {

        // main takes no arguments. It prints the user summary, then prints the map for one fixed
        // user name as JSON.
        OIMIntegration oim = new OIMIntegration();

        try {
            oim.printUsers();

            Map map = oim.getUser("OIMUSER1");
            println(JsonUtil.render(map));
        }
        catch (Throwable t) {
            println(t);
        }
        finally {
            // shutdown runs in finally, so the context is shut down even when listing or lookup
            // fails.
            oim.shutdown();
        }
    }
    
    public static void println(Object o) {
        System.out.println(o);
    }

    public void printUsers() throws Exception {

        List users = getUsersSummary();

        println("Name   First Name   Last Name");
        println("-------------------------------------------------------\n");
        if (users != null) {
            for (int i = 0; i < users.size(); i++) {
                // Each summary row is a list whose positions 0, 1 and 2 hold name, first name and
                // last name. A missing first or last name prints as empty, so a row ["jdoe",
                // "John", null] prints "jdoe, John, ".
                List user = (List)users.get(i);
                String name = (String)user.get(0);
                String first = (String)user.get(1);
                String last = (String)user.get(2);
                if (first == null)
                    first = "";
                if (last == null)
                    last = "";
                println(name + ", " + first + ", " + last);
            }
        }
    }
}
