/*
 * Builds REST URLs for a remote identity server's web services, sends them through an HttpClient
 * and returns the response bodies as strings or parsed JSON. Each constructor first runs
 * configure(), which reads a classpath properties file and passes its values to setupClient.
 * setupClient is then called again with the constructor arguments, so explicit arguments override
 * the file. Every request method follows the same path: build the URL with a formatUrl overload,
 * trace it, call get or post, then pass the status to processWSResponse, which throws on anything
 * but 200. All formatUrl overloads share the single _builder buffer and clear it before each use.
 */
package branobex.integration;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A simple client for the IdentityIQ Web Services.
 */
public class IIQClient
{
    private static Log log = LogFactory.getLog(IIQClient.class);
    /**
     * The leading slash makes getResourceAsStream resolve the file from the classpath root rather
     * than from this class's package.
     */
    private static final String CONFIG_FILE = "/iiqclient.properties";
    /**
     * The keys read are therefore iiqClient.baseURL, iiqClient.username and iiqClient.password.
     */
    private static final String PROP_PREFIX = "iiqClient.";
    private static final String PROP_BASE_URL = PROP_PREFIX + "baseURL";
    private static final String PROP_USERNAME = PROP_PREFIX + "username";
    private static final String PROP_PASSWORD = PROP_PREFIX + "password";
    /**
     * METHOD and PUT become the query "?method=put" on the POST sent by
     * updateIdentityRoleReferences.
     */
    private static final String METHOD = "method";
    private static final String RESOURCE_USER = "user";
    private static final String PUT = "put"; 

    /**
     * Used by formatUrl whenever _baseUrl is null, and by configure when the properties file has
     * no baseURL.
     */
    public static final String DEFAULT_URL = "http://localhost:8080/identityiq";
    String _baseUrl;
    HttpClient _client;
    /**
     * Scratch buffer reused by every formatUrl call; each call resets its length to zero before
     * appending.
     */
    StringBuffer _builder;
    /**
     * Set only when a non-null username reaches setupClient or setUsername; the user-scoped calls
     * return null without sending anything while it is null.
     */
    String _username;
    /**
     * When true, traceUrl prints each outgoing URL to standard output.
     */
    boolean trace;

    /**
     * Constructor with default local server.
     */
    public IIQClient()
    {
        // Chains to the three-argument constructor with all nulls, so only properties-file values
        // and defaults apply.
        this(null);
    }

    /**
     * Constructor with explicit server.
     */
    public IIQClient(String url)
    {
        this(url, null, null);
    }

    /**
     * Constructor with username and password.
     */
    public IIQClient(String username, String password)
    {
        this(null, username, password);
    }

    /**
     * Constructor with all configuration settings.
     */
    public IIQClient(String url, String username, String password)
    {
        // configure must run first so the explicit arguments applied next can replace file values.
        // If configure failed or found no file, _client is still null and setupClient creates it
        // here.
        configure();
        setupClient(url, username, password);
        _builder = new StringBuffer();
    }
    
    /**
     * Setup the client with desired configuration options, specifically 
     * overriding any values in the properties file.
     * 
     * @param baseURL    The URL of the Web Server
     * @param username   Optional administrator credential
     * @param password   Ditto
     */
    private void setupClient(String baseURL, String username, String password) {
        // The client is built once, so credentials read by configure() stay on it unless a
        // username given here replaces them.
        if (_client == null)
            _client = new HttpClient();
        // A null URL keeps whatever configure stored. Unlike setBaseUrl, the value is not trimmed.
        if (null != baseURL) {
            _baseUrl = baseURL;
        }
        // A password is applied only together with a username; a password passed alone is ignored.
        // A non-null username here replaces credentials that configure set earlier.
        if (null != username) {
            _client.setAuthentication(username, password);
            setUsername(username);
        }
    }

    public String getUsername() {
        return _username;
    }

    public void setUsername(String _username) {
        this._username = _username;
    }

    /**
     * Load configuration defaults.
     * Right now the only thing this can configure are the
     * server URL and credentials.
     */
    public void configure()
    {
        // Any failure while loading, including a malformed file, is only logged. Construction then
        // continues with defaults.
        try {
            Properties props = new Properties();
            InputStream is = 
                    IIQClient.class.getResourceAsStream(CONFIG_FILE);
            // A missing file skips setupClient entirely, leaving _baseUrl null so formatUrl falls
            // back to DEFAULT_URL.
            if (null != is) {
                props.load(is);
                is.close();
                String baseURL = props.getProperty(PROP_BASE_URL);
                String user = props.getProperty(PROP_USERNAME);
                String password = props.getProperty(PROP_PASSWORD);
                if (null == baseURL)
                    baseURL = DEFAULT_URL;
                setupClient(baseURL, user, password);
            }
        } catch (Throwable t) {
            log.error("Could not load " + CONFIG_FILE);
        }
    }

    public void setBaseUrl(String s)
    {
        // Passing null restores the default URL, because formatUrl substitutes DEFAULT_URL for a
        // null base.
        _baseUrl = (s != null) ? s.trim() : null;
    }

    public String getBaseUrl()
    {
        return _baseUrl;
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Internals
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Construct the url of the resource plus argument.
     * This is used for Servlets that are peers of the /resources
     * Servlet.
     */
    private String formatUrl(String resource, String identity, String arg1, String value1)
    {
        _builder.setLength(0);
        if (_baseUrl != null)
            _builder.append(_baseUrl);
        else
            _builder.append(DEFAULT_URL);

        _builder.append("/resources/");
        _builder.append(resource);

        if (identity != null) {
            _builder.append("/");
            _builder.append(URLEncoder.encode(identity));
        }

        // The query is added only when both name and value are non-null. A null roles list makes
        // listToCsv return null, so no query is added.
        if ((arg1 != null) && (value1 != null)) {
            _builder.append("?");
            _builder.append(arg1);
            _builder.append("=");
            _builder.append(URLEncoder.encode(value1));
        }

        return _builder.toString();
    }

    /**
     * Convenience method to format a URL that doesn't
     * contain an argument.
     */
    private String formatUrl(List resources)
            throws Exception
    {
        // Nulls for both argument and value mean no query string is appended.
        return formatUrl(resources, null, null);
    }


    /**
     * Format a /service URL from a list of path resources and an
     * optional argument. Null or empty resources are skipped.
     * @return URL for REST call
     */
    private String formatUrl(List resources, String arg1, String value1)
            throws Exception
    {
        _builder.setLength(0);
        if (_baseUrl != null)
            _builder.append(_baseUrl);
        else
            _builder.append(DEFAULT_URL);
        // This overload builds /service paths, while the four-argument overload builds /resources
        // paths.
        _builder.append("/service");
        if (resources != null) {
            for (int i = 0 ; i < resources.size() ; i++) {
                Object o = resources.get(i);
                String s = (o != null) ? o.toString() : null;
                // Segments are appended without encoding, so callers encode identity and user
                // names first. Null or empty entries are dropped: ["identity", "", "bob"] gives
                // /service/identity/bob.
                if (s != null && s.length() > 0) {
                    _builder.append("/");
                    _builder.append(s);
                }
            }
        }

        if ((arg1 != null) && (value1 != null)) {
            _builder.append("?");
            _builder.append(arg1);
            _builder.append("=");
            // this is for GET, we should encode params
            _builder.append(URLEncoder.encode(value1,"UTF-8"));
        }

        return _builder.toString();
    }

    /**
     * Joins entries with ", ". A null list gives null and an empty list gives "". For ["a", null,
     * "", "b"], filtering yields "a, b"; without filtering it yields "a, null, , b", because
     * appending a null String writes "null".
     */
    private String listToCsv(List list, boolean filterEmpty) {
        String csv = null;
        if (null != list) {
            StringBuffer b = new StringBuffer();
            int added = 0;
            for (int i = 0 ; i < list.size() ; i++) {
                Object o = list.get(i);
                String s = (o != null) ? o.toString() : null;
                if (!filterEmpty || (s != null && s.length() > 0)) {
                    if (added > 0) {
                        b.append(",");
                        b.append(" ");
                    }
                    b.append(s);
                    added++;
                }
            }
            csv = b.toString();
        }
        return csv;
    }

    private String listToCsv(List list) {
        return listToCsv(list, true);
    }

    /**
     * Creates the URL Query part of the URL.
     *
     * ie., ?var1=value1&var2=value2&var3=value3
     *
     * @param Map parameterMap
     * @return String
     * @throws Exception
     */
    public String createURLQueryString( Map parameterMap )
            throws Exception
    {
        // Only entries whose value is a String are written; other values, such as lists, are
        // skipped. Keys and values are UTF-8 encoded and ordered by the map's iteration order.
        // Example: {name="a b"} becomes "?name=a+b". A null or empty map yields "".
        StringBuffer b = new StringBuffer();

        if (null != parameterMap) {
            Set entries = parameterMap.entrySet();
            Iterator iter = entries.iterator();
            boolean questionAdded=false;
            while(iter.hasNext()){
                Map.Entry entry = (Map.Entry) iter.next();
                String key = (String) entry.getKey();
                Object value = entry.getValue();
                if(value instanceof String){ // The value can also be List of strings as in ListArguments
                    if(!questionAdded){
                        b.append('?');
                        questionAdded=true;
                    }
                    else
                        b.append('&');
                    b.append(URLEncoder.encode(key, "UTF-8"));
                    b.append('=');
                    b.append(URLEncoder.encode((String)entry.getValue(), "UTF-8"));
                }
            }
        }

        return b.toString();
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Resources
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Ping the server.
     */
    public static final String RESOURCE_PING = "ping";
    public String ping()
            throws Exception
    {
        String url = formatUrl(RESOURCE_PING, null, null, null);
        traceUrl(url);
        int status = _client.get(url);
        // A non-200 status throws here, so the parsing below only ever sees a successful body.
        String result = processWSResponse(status);
        // If parsing yields null, the raw body is returned unchanged; otherwise the parsed
        // object's toString is returned.
        Object obj = JsonUtil.parse(result);
        if (obj != null) {
            result = obj.toString();
        }

        return result;
    }

    private void throwException(int status)
        throws Exception
    {
        // Reads the body of the failed response, so the exception message looks like "404:
        // <body>".
        String body = _client.getBody();
        throw new Exception(itoa(status) + ": " + body);
    }

    public static String itoa(int i) {
        return (new Integer(i)).toString();
    }
    
    /**
     * Check role policies for an identity.
     * 
     * 
     * @param identity      <code>String</code> name of an identity
     * @param roles         <code>List</code> of <code>String</code> role names
     * @return              <code>List</code> of policy violations
     * @throws Exception 
     */
    public static final String RESOURCE_CHECK_ROLE_POLICIES = "checkRolePolicies";
    public static final String ARG_ROLES = "roles";    
    /**
     * Sends GET /resources/checkRolePolicies/{identity}?roles=r1, r2 without tracing. Returns null
     * when the reply is not a JSON list.
     */
    public List checkRolePolicies(String identity, List roles) throws Exception
    {     
        List violations = null;
        String url =
            formatUrl(RESOURCE_CHECK_ROLE_POLICIES, identity, ARG_ROLES, listToCsv(roles));
        int status = _client.get(url);
        String body = processWSResponse(status);
        Object obj = JsonUtil.parse(body);
        if (obj instanceof List) {
            violations = (List)obj;
        }     
        return violations;
    }

    /**
     * Authentication URL resource.
     */
    public static final String RESOURCE_AUTHENTICATION = "authentication";
    public String authenticate()
            throws Exception
    {
        // No credentials are passed here; the call uses whatever authentication was set on _client
        // by setupClient.
        String url = formatUrl(RESOURCE_AUTHENTICATION, null, null, null);
        traceUrl(url);
        int status = _client.get(url);
        String result = processWSResponse(status);
        return result;
    }

    /**
     * Roles URL resource.
     */
    public static final String RESOURCE_ROLES = "roles";
    public static final String SUB_RESOURCE_ASSIGNABLE = "assignable";
    public String rolesAssignable(Map parameterMap)
            throws Exception
    {
        StringBuffer b = new StringBuffer();
        List resources = new ArrayList();
        resources.add(RESOURCE_ROLES);
        resources.add(SUB_RESOURCE_ASSIGNABLE);
        // Produces /service/roles/assignable, to which the String entries of parameterMap are
        // appended as a query.
        b.append(formatUrl(resources));
        b.append(createURLQueryString(parameterMap));
        String url = b.toString();
        traceUrl(url);
        int status = _client.get(url);
        String result = processWSResponse(status);
        return result;
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Identity URL resource.
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Fetches the identity.
     */
    public static final String RESOURCE_IDENTITY = "identity";
    public String showIdentity(String identity) throws Exception
    {
        String result = null;
        // A null identity returns null without contacting the server.
        if (identity == null)
            return result;

        // Encoded here because formatUrl(List) appends path segments verbatim.
        String encodedIdentity = URLEncoder.encode(identity, "UTF-8");
        List resources = new ArrayList();
        resources.add(RESOURCE_IDENTITY);
        resources.add(encodedIdentity);
        String url = formatUrl(resources);
        traceUrl(url);
        int status = _client.get(url);
        result = processWSResponse(status);
        return result;
    }

    public static final String SUB_RESOURCE_LIST = "list";
    /**
     * Fetches the identity list for a name via /identity/list/{name}.
     */
    public String getIdentityList(String identity) throws Exception
    {
        // Path is /service/identity/list/{identity}; a null identity returns null without a
        // request.
        String result = null;
        if (identity == null)
            return result;
        String encodedIdentity = URLEncoder.encode(identity, "UTF-8");
        List resources = new ArrayList();
        resources.add(RESOURCE_IDENTITY);
        resources.add(SUB_RESOURCE_LIST);
        resources.add(encodedIdentity);
        String url = formatUrl(resources);
        traceUrl(url);
        int status = _client.get(url);
        result = processWSResponse(status);
        return result;
    }
    
    public static final String SUB_RESOURCE_ASSIGNED_ROLES = "assignedroles";

    /**
     * Update roles for an identity on behalf of the current user.
     */
    public String updateIdentityRoleReferences(String identity, List newRoleIds, List removeExistingRoleIds)
        throws Exception
    {
        String result = null;
        // Both the target identity and the acting username are path segments, so either being null
        // skips the request and returns null.
        if (identity == null || getUsername() == null)
            return result;

        String encodedIdentity = URLEncoder.encode(identity, "UTF-8");
        String encodedUsername = URLEncoder.encode(getUsername(), "UTF-8");
        List resources = new ArrayList();
        resources.add(RESOURCE_USER);
        resources.add(encodedUsername);
        resources.add(RESOURCE_IDENTITY);
        resources.add(encodedIdentity);
        resources.add(SUB_RESOURCE_ASSIGNED_ROLES);
        // Produces /service/user/{user}/identity/{identity}/assignedroles?method=put; the request
        // itself is sent with post.
        String url = formatUrl(resources, METHOD, PUT);
        traceUrl(url);
        Map updateIdentityAssignedRoles = new HashMap();
        // Only non-null lists are put into the body, so passing two nulls renders an empty map.
        if ( newRoleIds != null ) updateIdentityAssignedRoles.put("addRoles", newRoleIds);
        if ( removeExistingRoleIds != null) updateIdentityAssignedRoles.put("deleteRoles", removeExistingRoleIds);
        String jsonUpdateIdentityRolesInput = JsonUtil.render(updateIdentityAssignedRoles);
        int status = _client.post(url, jsonUpdateIdentityRolesInput);
        result = processWSResponse(status);
        return result;
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Requests URL resource.
    //
    //////////////////////////////////////////////////////////////////////
    
    public static final String RESOURCE_REQUESTS = "requests";
    public static final String SUB_RESOURCE_IDENTITY_ROLES = "identityroles";
    /**
     * Get list of identityroles requests for the current user
     */
    public String userRequestsIdentityRoles() throws Exception
    {
        String result = null;
        if (getUsername() == null)
            return result;

        // Path is /service/user/{user}/requests/identityroles.
        String encodedUsername = URLEncoder.encode(getUsername(), "UTF-8");
        List resources = new ArrayList();
        resources.add(RESOURCE_USER);
        resources.add(encodedUsername);
        resources.add(RESOURCE_REQUESTS);
        resources.add(SUB_RESOURCE_IDENTITY_ROLES);
        String url = formatUrl(resources);
        traceUrl(url);
        int status = _client.get(url);
        result = processWSResponse(status);
        return result;
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Utilities
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Utility to initialize response from a Web Service
     * call. Throws for any status other than 200.
     */
    private String processWSResponse(int status) throws IOException, Exception 
    {
        // Any status other than 200 throws, including other 2xx codes. The body comes from
        // _client's last response, so this must run directly after the call that produced status.
        if (status != 200) {
            throwException(status);
        }
        String body = _client.getBody();
        return body;
    }

    private void traceUrl(String url)
    {
        if (trace)
            println("Sending: " + url);
    }                  

    public void setTrace(boolean b)
    {
        trace = b;
    }

    public static void println(Object o)
    {
        System.out.println(o);
    }

    public static void main(String[] args)
    {
        try {
            IIQClient client = new IIQClient();
            // The optional first argument overrides the base URL after construction, and therefore
            // takes precedence over the properties file.
            if (args.length > 0)
                client.setBaseUrl(args[0]);

            String result = client.ping();
            println("IIQ says: " + result);
        }
        catch (Throwable t) {
            // Failures, including a non-200 ping, are printed instead of propagating out of main.
            println(t);
        }
    }
}
