package branobex.integration;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An implementation of the IntegrationInterface which invokes methods via
 * HTTP calls to a remote endpoint that performs the requested work.  The
 * status of a pending request can be queried with getRequestStatus().
 *
 */
public class RemoteIntegration implements IntegrationInterface {

    private static Log log = LogFactory.getLog(RemoteIntegration.class);
    
    // 
    // Configuration parameters in the Map passed to configure().
    // 

    /**
     * The base URL for invoking each remote endpoint.
     */
    public static final String ARG_URL = "url";

    /**
     * Optional HTTP Basic Authentication username and password.
     */
    public static final String ARG_USERNAME = "username";
    public static final String ARG_PASSWORD = "password";

    //
    // Arguments passed into configure
    // 

    String _baseUrl;
    HttpClient _client;

    // Reusable StringBuffer for building URLs.
    StringBuffer _builder;

    //
    // Constructor
    //

    public RemoteIntegration() {
    }

    //
    // User Defined Configuration Arguments
    //
    
    /**
     * Initialize configuration arguments from in the Integration Configuration
     * object.
     * 
     * @param args  Arguments from the Integration Configuration.
     */
    public void configure(Map args) throws Exception {

        if (args == null)
            throw new Exception("Missing argumenets");

        _baseUrl = getString(args, ARG_URL);
        if (_baseUrl == null)
            throw new Exception("Missing base URL");

        _builder = new StringBuffer();
        
        _client = new HttpClient();

        String username = getString(args, ARG_USERNAME);
        String password = getString(args, ARG_PASSWORD);

        // Set the default "Basic" authentication scheme
        if (null != username && null != password)        
            _client.setAuthentication(username, password);
    }

    public static String getString(Map map, String name) {

        String value = null;
        if (map != null) {
            Object o = map.get(name);
            if (o != null)
                value = o.toString();
        }
        return value;
    }
    
    //
    // URL Builder
    //

    /**
     * Creates a URL for a resource. Ensures that the URL is constructed 
     * correctly with the base URL and a "/" separating the resource 
     * if necessary.  Also includes an optional query parameter.
     */
    private String formatUrl(String resource, String identity, 
                             String paramName, String paramValue) {
        _builder.setLength(0);

        if (_baseUrl != null)
            _builder.append(_baseUrl);

        if (!_baseUrl.endsWith("/"))
            _builder.append("/");

        _builder.append(resource);

        if (identity != null) {
            _builder.append("/");
            _builder.append(URLEncoder.encode(identity));
        }

        if (paramName != null && paramValue != null) {
            _builder.append("?");
            _builder.append(paramName);
            _builder.append("=");
            _builder.append(URLEncoder.encode(paramValue));
        }

        return _builder.toString();
    }

    //
    // Throws an exception with the HTTP status and the reply body
    //

    private void throwHttpException(int status) throws Exception {
        String body = _client.getBody();
        throw new Exception(itoa(status) + ": " + body);
    }

    //
    // Util
    //

    public static String itoa(int i) {
        return new Integer(i).toString();
    }

    //
    // Complex result parsing
    //

    /**
     * Parses the body of the last reply as JSON into a RequestResult.
     */
    private RequestResult getResultFromClient()
        throws Exception {

        RequestResult result = null;
        String body = _client.getBody();

        Object obj = JsonUtil.parse(body);
        if (obj instanceof List) {
            List errors = (List)obj;
            // A shortcut of returning errors as the body of the request
            result = new RequestResult();
            result.setStatus(RequestResult.STATUS_FAILURE);
            result.setErrors(errors);
        }
        else if (obj instanceof Map) {
            result = new RequestResult((Map)obj);
        }
        else if (obj != null) {
            throw new Exception("Invalid result: " + obj);
        }

        return result;
    }

    //
    // Service Endpoints
    //

    /**
     * Invokes "ping" to test the availability of the integration.
     */
    public String ping() throws Exception {

        String result = null;
        String url = formatUrl("ping", null, null, null);

        log.info("Getting: " + url);
        int status = _client.get(url);
        if (status != 200) {
            throwHttpException(status);
        }
        else {
            String body = _client.getBody();
            Object obj = JsonUtil.parse(body);
            if (obj != null)
                result = obj.toString();
        }

        return result;
    }
    
    public List listRoles() throws Exception {

        List result = null;
        String url = formatUrl("roles", null, null, null);

        log.info("Getting: " + url);
        int status = _client.get(url);
        if (status != 200) {
            throwHttpException(status);
        }
        else {
            String body = _client.getBody();
            Object obj = JsonUtil.parse(body);
            if (obj instanceof List)
                result = (List)obj;
            else if (obj != null)
                throw new Exception("Invalid role name list"); 
        }

        return result;
    }

    /**
     * Creates a new role.
     */
    public RequestResult addRole(RoleDefinition def) throws Exception {

        RequestResult result = null;

        if (def == null)
            throw new Exception("Missing role definition");

        String url = formatUrl("role", def.getName(), null, null);
        
        // POST the JSON rendering of the RoleDefinition map
        Map map = def.toMap();
        String json = JsonUtil.render(map);
        
        log.info("Posting: " + url);
        log.info("Posting: " + json);
        int status = _client.post(url, json);
        if (status != 200) {
            throwHttpException(status);
        }
        else {
            result = getResultFromClient();
        }

        return result;
    }

    /**
     * Deletes an existing role.
     */
    public RequestResult deleteRole(String roleName) throws Exception {

        RequestResult result = null;

        if (roleName == null)
            throw new Exception("Missing role name");

        String url = formatUrl("role", roleName, "method", "delete");

        // sent as a POST with a method override instead of a DELETE

        log.info("Posting: " + url);
        int status = _client.post(url, null);
        if (status != 200) {
            throwHttpException(status);
        }
        else {
            result = getResultFromClient();
        }

        return result;
    }
    
    public void provision(String identity, ProvisioningPlan plan) throws Exception {
        log.error("Provision is no more used in Remoteintegartion");
    }
    
    /**
     * Query the status of a pending request.
     */
    public RequestResult getRequestStatus(String requestID) throws Exception {

        RequestResult result = null;

        if (requestID == null)
            throw new Exception("Missing request ID");

        String url = formatUrl("request", requestID, null, null);

        log.info("Getting: " + url);
        int status = _client.get(url);
        if (status != 200) {
            throwHttpException(status);
        }
        else {
            result = getResultFromClient();
        }

        return result;
    }

    //
    // Test/Dev
    //

    /**
     * Test method
     */
    public static void main(String[] args) {
        try {
            new RemoteIntegration();
        }
        catch (Throwable t) {
            System.out.println(t);
        }
    }

    public void connecttest(String args[]) throws Exception {

        String url = "http://localhost:8080/identityiq";
        if (args.length > 0)
            url = args[0];

        HttpClient client = new HttpClient();

        client.setTrace(true);

        int status = client.get(url);
        String body = client.getBody();
        
        println("Response: " + itoa(status));
        println(body);
    }

    public static void println(Object o) {
        System.out.println(o);
    }

    public static void printList(String prefix, List list) {

        println(prefix);
        if (list != null) {
            for (int i = 0; i < list.size(); i++)
                println("  " + list.get(i));
        }
    }

    public static void printResult(String prefix, RequestResult result) {

        if (null == result)
            println(prefix + " success (null result)");
        else
            println(prefix + " " + result.toMap());
    }
}
