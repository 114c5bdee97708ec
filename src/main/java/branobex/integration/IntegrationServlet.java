package branobex.integration;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A servlet that provides end-to-end integration via
 * JSON WebServices.
 * 
 * This servlet inherits from a RestServlet class which
 * will route doGet, doPost, etc. calls to doXXX(path)
 * methods.
 *
 * It instantiates an IntegrationInterface object and
 * an Authenticator object whose class names are given
 * as servlet init parameters.
 *
 * If no authenticator could be instantiated, an error
 * is logged and access is refused.
 *
 */
public class IntegrationServlet extends RestServlet {

    private static Log log = LogFactory.getLog(IntegrationServlet.class);

    public static final String RESOURCE_PING = "ping";
    public static final String RESOURCE_ROLE = "role";
    public static final String RESOURCE_ROLES = "roles";
    public static final String RESOURCE_PROVISION = "provision";
    public static final String RESOURCE_REQUEST_STATUS = "request";
    
    IntegrationInterface _handler;
    Authenticator _authenticator;
    
    /**
     * Initialization parameters.
     */
    public void init( ServletConfig config ) throws ServletException {
        // The superclass is initialised before the handlers are looked up.
        super.init(config);

        log.info("init");

        // Instantiate the handler and authenticator that will do the work, 
        // and store away in instance vars for later use.
        _handler = (IntegrationInterface)getHandler(config, "handler", IntegrationInterface.class);
        _authenticator = (Authenticator)getHandler(config, "authenticator", Authenticator.class);
    }

    /**
     * Get an implementor of an interface from a servlet init config.
     * A successfully found return value will ensure it is an
     * implementor of the designated class/interface;
     * null may be returned if not instantiated or not found.
     * 
     * @param config       ServletConfig that provides the setting pointing us to the implementor
     * @param initParam    String key used to find the value
     * @param clazz        Class of the implementor desired; usually an interface
     * @return found implementor, or null.
     */
    private Object getHandler(ServletConfig config, String initParam, Class clazz) {
        
        Object handler = null;
        // A missing init parameter, a failed instantiation, or a class of the wrong type all
        // produce null with an error logged.
        String s = config.getInitParameter(initParam);
        log.info("getHandler: " + initParam + " = " + s);
        if (s != null) {
            Object o = instantiate(s);
            log.info("getHandler instantiated " + o);
            if (o != null) {
                // The type is checked here so that the caller's cast in init() cannot fail.
                if (clazz.isInstance(o)) {
                    handler = o;
                }
                else {
                    log.error("Class " + s +
                              " does not implement " + clazz);
                }
            }
        }
        if (null == handler) {
            log.error("No IntegrationServlet " + initParam +
                      " registered!");
        }
        return handler;
    }

    /**
     * The class needs an accessible no-argument constructor. Any failure, including a missing
     * class, is logged and gives null.
     */
    public static Object instantiate(String name) {
        Object obj = null;
        try {
            Class c = Class.forName(name);
            obj = c.newInstance();
        }
        catch (Throwable t) {
            log.error(t.toString());
        }
        return obj;
    }

    public IntegrationInterface getHandler() {
        return _handler;
    }
    
    /**
     * Use the registered authenticator to authenticate.
     * @param username  Login user name
     * @param password  Password to authenticate
     * @return true if authenticated, false if refused access
     * or no authenticator is registered
     */
    protected boolean performAuthentication(String username, String password)
            throws Exception
    {
        // Access is denied rather than allowed when no authenticator was configured.
        if (null == _authenticator) {
            log.warn("No authenticator registered in web.xml, disallowing access.");
            return false;   // actually refuse!
        }

        return _authenticator.authenticate(username, password);
    }

    /**
     * Handle an HTTP GET request.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res, List path)
    throws Exception
    {
        // Path element 0 selects the resource; a missing element never matches a resource and gets
        // the "Unsupported" error.
        String resource = getPath(path, 0);
        log.info(resource);

        if (_handler == null)
            sendError(res, "IntegrationInterface handler not configured");

        // ping - a simple check to see if we're alive
        else if (RESOURCE_PING.equals(resource)) {
            
            // always true if we're alive, but if we return
            // a string let's display it to confirm that
            // we're talking to the right handler
            String ping = _handler.ping();
            // A null ping reply is replaced with a fixed message so the caller always gets a
            // non-null JSON string.
            if (ping == null)
                ping = "IntegrationServlet is alive!";
            
            sendResult(res, JsonUtil.render(ping));
        }
        // list all roles
        else if (RESOURCE_ROLES.equals(resource)) {
            
            List roles = _handler.listRoles();
            sendResult(res, JsonUtil.render(roles));
        }
        
        // look up a request result
        else if (RESOURCE_REQUEST_STATUS.equals(resource)) {
            
            String requestID = getPath(path, 1);
            // A missing second path segment comes back as null, and the request is rejected before
            // it reaches the handler.
            if (requestID == null) {
                sendError(res, "Missing request ID argument");
            }
            else {
                RequestResult result = _handler.getRequestStatus(requestID);
                sendRequestResult(res, result);
            }
        }

        else {
            sendError(res, "Unsupported GET resource: " + resource);
        }
    }

    /**
     * Handle an HTTP POST request.
     */
    @SuppressWarnings("unchecked")
    public void doPost(HttpServletRequest req, HttpServletResponse res, List path)
    throws Exception
    {
        String resource = getPath(path, 0);
        log.info(resource);

        if (_handler == null)
            sendError(res, "IntegrationInterface handler not configured");

        // Add a role
        else if (RESOURCE_ROLE.equals(resource)) {
            
            String json = getPost(req);
            Object stuff = JsonUtil.parse(json);
            // The body must parse to a JSON object; arrays, scalars and malformed JSON are
            // rejected with an error.
            if (!(stuff instanceof Map)) {
                sendError(res, "Invalid JSON RoleDefinition: " + stuff);
            }
            else {
                RoleDefinition def = new RoleDefinition((Map)stuff);
                RequestResult result = _handler.addRole(def);
                sendRequestResult(res, result);
            }    
        }
        
        // run a provisioning plan
        else if (RESOURCE_PROVISION.equals(resource)) {
            
            String identity = getPath(path, 1);
            if (identity == null) {
                sendError(res, "Missing identity argument");
            }
            else {
                String json = getPost(req);
                Object stuff = JsonUtil.parse(json);
                if (!(stuff instanceof Map)) {
                    sendError(res, "Invalid JSON ProvisioningPlan");
                }
                else {
                    ProvisioningPlan plan = new ProvisioningPlan((Map)stuff);
                    _handler.provision(identity, plan);
                    // The same plan object given to the handler is rendered back, so any changes
                    // the handler made to it appear in the response.
                    sendProvisionPlan(res, plan);
                }
            }
        }
        else {
            sendError(res, "Unsupported POST resource: " + resource);
        }
    }

    /**
     * Handle an HTTP Delete request.
     */
    public void doDelete(HttpServletRequest req, HttpServletResponse res, List path)
    throws Exception
    {
        String resource = getPath(path, 0);
        log.info(resource);

        if (_handler == null)
            sendError(res, "IntegrationInterface handler not configured");

        // delete a role
        else if (RESOURCE_ROLE.equals(resource)) {

            String name = getPath(path, 1);

            // The name is not checked, so a path without a second segment passes null to the
            // handler.
            RequestResult result = _handler.deleteRole(name);
            sendRequestResult(res, result);
        }

        else {
            sendError(res, "Unsupported DELETE resource: " + resource);
        }
    }

    private void sendRequestResult(HttpServletResponse res, RequestResult result)
            throws Exception
    {
        String resultStr = null;
        // A null result passes null to sendResult rather than raising an error.
        if (null != result) {
            resultStr = JsonUtil.render(result.toMap());
        }
        sendResult(res, resultStr);
    }

    private void sendProvisionPlan(HttpServletResponse res, ProvisioningPlan plan)
            throws Exception
    {
        String planStr = null;
        if (null != plan) {
            planStr = JsonUtil.render(plan.toMap());
        }
        sendResult(res, planStr);
    }
}
