package branobex.integration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is a generic REST servlet which handles parsing the URL and Request
 * parameters.  The servlet should be configured in the web.xml as follows:
 *
 * <servlet>
 *  <servlet-name>myservlet</servlet-name>
 *  <servlet-class>com.acme.MyServlet</servlet-class>
 *  <init-param>
 *  <param-name>noAuthentication</param-name>
 *  <param-value>true</param-value>
 *  </init-param>
 *  <load-on-startup>99</load-on-startup>
 * </servlet>
 *
 * Configuring a servlet to subclass this class is pretty easy.  Start by
 * overloading the methods that correspond to the HTTP methods you want your
 * endpoint to handle.
 *
 * For example, if you want the door at /mydoor/<user> to support a GET
 * operation, override this method:
 *
 * public void doGet(HttpServletRequest req, HttpServletResponse res, List path)
 * throws Exception {
 *   ...
 * }
 *
 * Use the sendError(), sendResult(), etc. convenience methods to build
 * your response quickly.  Exceptions thrown from your doGet() are turned
 * into HTTP 500 responses.  All you have to worry about is checking syntax
 * of the URL and parameters and handling noSuchUser situations.  Here is an
 * example of the most minimal implementation.
 *
 * public void doGet(HttpServletRequest req, HttpServletResponse res, List path) {
 *   // validate the number of elements in your path
 *   if( path.size() != 2 ) {
 *      sendSyntaxError(res, "doGet: Invalid path: " + path);
 *   }
 *   // handle the case where the requested user doesn't exist
 *   else if( ! userExists(path.get(1)) ) {
 *       sendResourceNotFound(res, "doGet: no such user: " + path.get(1));
 *   }
 *   else {
 *       // handle GET request using request parameters and the path
 *       sendResult(res, "OK");
 *   }
 * }
 *
 * path contains the elements that follow the context of your servlet.
 *
 *
 */
public abstract class RestServlet extends HttpServlet
{
    ///////////////////////////////////////////////////////////////////////////
    //
    // Static Variables
    //
    ///////////////////////////////////////////////

	private static Log log = LogFactory.getLog(RestServlet.class);
	
	////////////////////////////////////////////////////////////////////////
	//
	// Variables
	//
	///////////////////////////////////////////////////////////////////////
	
	//
    // Servlet init parameter for no authentication
    //
    private static final String SERVLET_PARAM_NO_AUTHN = "noAuthentication";
    
	/**
	 * Parameter names used when passing credentials on the URL
	 */
	public static final String PARAM_AUTHN_USER = "authnUsername";
	public static final String PARAM_AUTHN_PASSWORD = "authnPassword";

	private boolean _noAuthentication;
	
	/////////////////////////////////////////////////////////
	//
	// Abstract and Override Methods
	//
	///////////////////////////////////////////////

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // Grab the no authentication config param and save it for later user
        String noAuthn = config.getInitParameter(SERVLET_PARAM_NO_AUTHN);
        _noAuthentication = "true".equalsIgnoreCase(noAuthn);
    }    
    
	public void service(HttpServletRequest request, HttpServletResponse response) 
        throws IOException, ServletException
    {
	    // authenticate before doing any processing
	    try {
	        if (!authenticate(request, response)) {
	            return;
	        }
	    }
	    catch (Exception e){
	        throw new ServletException(e);
	    }
	    
		// get the method; only a POST may override it, so a plain link can't delete or change
		String override = "POST".equals(request.getMethod()) ? request.getParameter("method") : null;
        // see if they overrode the method
		if (null != override && "delete".equals(override)) {
			doDelete(request, response);
		}
		else if (null != override && "put".equals(override)) {
			doPut(request, response);
		}
		else {
			super.service(request, response);
		}
	}

	
    /**
     * Extract the username and password from the request and authenticate
     * them.  Returns false if an unauthorized response has been sent.
     */
    private boolean authenticate(HttpServletRequest req, HttpServletResponse resp) 
        throws Exception {

        // Should we authenticate the user?
        if (_noAuthentication || !shouldAuthenticate(req)) {
            return true;
        }

        String[] credentials = getCredentials(req);
        String user = credentials[0];
        String password = credentials[1];

        if ((null == user) || (null == password)) { 
            sendUnauthorized(resp, "Username and/or password was not found in HTTP request header or parameters.");
            return false;
        }

        // Validate the user
        if (!performAuthentication(user, password)) {
            sendUnauthorized(resp, "User is unauthorized to access: " + req.getRequestURI());
            return false;
        }
        return true;
    }

    /**
     * Extract the username and password from the HTTP Request.
     * 
     * @param req The servlet request.
     * 
     * @return String array where [0] = username and [1] = password.
     * 
     * @throws Exception
     */
    protected String[] getCredentials(HttpServletRequest req) throws Exception {

        String user = null, password = null;

        String authorizationHeader = req.getHeader("Authorization");

        if (authorizationHeader != null && authorizationHeader.length() > 6) {

            // The authorization header consists of "Basic " followed by
            // base-64 encoded "username:password", so skip the "Basic " part.
            String encodedHeader = authorizationHeader.substring(6);
            byte[] decodedBytes = Base64.decode(encodedHeader);
            String decodedAuthHeader = new String(decodedBytes,
                    "UTF-8");
            String[] authTokens = decodedAuthHeader.split(":", 2);
            if (null == authTokens || authTokens.length != 2)
                throw new Exception(
                        "Authorization header is corrupt");
            user = authTokens[0];
            password = authTokens[1];
        }

        if (null == user && null == password) {
            // Fall back to checking request params
            user = req.getParameter(PARAM_AUTHN_USER);
            password = req.getParameter(PARAM_AUTHN_PASSWORD);
        }

        String[] credentials = new String[2];
        credentials[0] = user;
        credentials[1] = password;
        return credentials;
    }

    /**
     * Override this method if you have some requests that should be allowed
     * to proceed without authentication.
     */
    protected boolean shouldAuthenticate(HttpServletRequest req) 
        throws Exception {
        return true;
    }

    /**
     * Perform the authentication logic here.
     * 
     * @param user The username.
     * @param password The password.
     * 
     * @return true if the user was authenticated, otherwise false.
     */
    protected abstract boolean performAuthentication(String user, String password) 
        throws Exception;

	//
    // Scalars for convenience
    //
        
    public void sendResponse(HttpServletResponse response, int status, String msg) 
        throws IOException {
        
        response.setStatus(status);
        
        response.setContentType("text/plain; charset=UTF-8");
        
        if (msg != null) {
            String charset = "UTF-8";
            byte[] raw = msg.getBytes(charset);
            response.setContentLength(raw.length);
        }
        else {
            response.setContentLength(0);
        }
        
        PrintWriter out = response.getWriter();
        if (msg != null)
            out.print(msg);
        out.flush();
    }

    /**
     * Send "400 Bad Request" with a message.
     */
    public void sendSyntaxError(HttpServletResponse response, String msg)
        throws IOException {

        sendResponse(response, 400, msg);
        log.error("Bad request: " + msg);
    }

    /**
     * Send "500 Internal Server Error" with a message.
     */
    public void sendError(HttpServletResponse response, String msg)
        throws IOException {

        sendResponse(response, 500, msg);
        log.error("Internal error: " + msg);
    }

    /**
     * Send "405 Method Not Allowed" with a message.
     */
    public void sendMethodNotAllowed(HttpServletResponse response, String msg)
        throws IOException {

        sendResponse(response, 405, msg);
        log.error("Method not allowed: " + msg);
    }

    /**
     * Send "404 Not Found" with a message.
     */
    public void sendResourceNotFound(HttpServletResponse response, String msg)
        throws IOException {

        sendResponse(response, 404, msg);
        log.error("Not found: " + msg);
    }

    /**
     * Send "401 Unauthorized" with a message.
     */
    public void sendUnauthorized(HttpServletResponse response, String msg)
        throws IOException {

        sendResponse(response, 401, msg);
        log.error("Unauthorized: " + msg);
    }

    /**
     * Send "200 OK" with an optional a message.
     */
    public void sendResult(HttpServletResponse response, String msg)
        throws IOException {

        sendResponse(response, 200, msg);
    }

	/**
	 * Parse the URL and put the elements into the List keeping in mind that the
	 * servlet context is already taken off.
	 */	
	public List parseURL(HttpServletRequest req) throws Exception {
	    String pathStr = req.getPathInfo();
	    String uriStr = req.getRequestURI();
	    
        List pathList = delimToList("/", pathStr, false);
        List uriList = delimToList("/", uriStr, false);
	    
	    int start = uriList.size() - (pathList != null ? pathList.size() : 0);
	    int end = uriList.size();
	    List elements =  uriList.subList(start, end);
	    
	    // loop over the list and decode each string
	    List decodedElements = new ArrayList();
	    if( null != elements ) { 
            for( int i = 0; i < elements.size(); i++ ) {
                String s = (String) elements.get(i);
                // decode with the character set specified
                s = URLDecoder.decode(s, "UTF-8");
                decodedElements.add(i, s);
            }
        }
	    // return the decoded list
		return decodedElements;
	}
	
    /**
     * Breaks a string into a list of delimited strings.  This is used for
     * example to turn a comma-separated parameter into a List.
     */
    public static List delimToList(String delim, String src, boolean filterEmpty) {

        List list = null;

        if (src != null &&  src.length() > 0) {
            list = new ArrayList();
            StringTokenizer st = new StringTokenizer(src, delim);
            while (st.hasMoreElements()) {
                String tok = st.nextToken().trim();
                if (filterEmpty && tok.length() <= 0)
                    continue;
                list.add(tok);
            }
        }

        return list;
    }

	//////////////////////////////////////////////////////////////////////////
	//
	// Convenience methods
	//
	///////////////////////////////////////////////

	public static void println(Object o) {
        System.out.println(o);
    }

	/**
	 * Return the element at index or null if there is no element.
	 */
	public String getPath(List path, int index) {
		String value = null;
		if( null != path && path.size() > index ) {
			Object o = path.get(index);
			if( null != o ) value = o.toString();
		}
		return value;
	}

    /**
     * Convenient method for getting a possible String argument and turning
     * it into a List.
     */
    public List getListArgument(HttpServletRequest req, String name) {

        String value = req.getParameter(name);
        return delimToList(",", value, true);
    }

	/**
	 * Returns the POST data if there is any in the HttpServletRequest req.
	 */
	public String getPost(HttpServletRequest req) 
		throws Exception {
		
		String post = null;
		
		int length = req.getContentLength();
		
		if( length > 0 ) {
			// reading the post as bytes from the ServletInputStream is
			// disabled, the reader below is used instead
            boolean doInputStream = false;
			if( doInputStream ) {
			    
			    // assume UTF-8 and post to string
			    req.setCharacterEncoding("UTF-8");
				
				byte[] bytes = new byte[length];
				int read = 0;
				ServletInputStream is = req.getInputStream();
				while( read < length ) {
					int remaining = length - read;
					int n = is.readLine(bytes, read, remaining);
					if( n < 0 ) {
						throw new Exception("input stream underflow");
					}
					read += n;
				}				
				post = new String(bytes, "UTF-8");
			}
			else {
				StringBuffer sb = new StringBuffer();
				
			    // assume UTF-8 and post to string
			    req.setCharacterEncoding("UTF-8");
				
				BufferedReader reader = req.getReader();
				int ch;
				while( (ch = reader.read()) >= 0 ) {
					sb.append((char)ch);
				}
				post = sb.toString();				
			}
		}
		
		return post;
	}

	///////////////////////////////////////////////////////////////////////////
    //
    // doGet()
    //
    ///////////////////////////////////////////////	
	
	/**
	 * Parses the URL and dispatches to doGet(req, res, path).
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) 
		throws ServletException, IOException {
		List path = null;
		try {
			path = parseURL(req);
		}
		catch( Throwable t ) {
			sendSyntaxError(res, "Syntax error in URI");
		}
		
		if( path != null ) { 
			try { 
				doGet(req, res, path);
			}
			catch (Throwable t){
				log.error("Exception in doGet(): " + t, t);
				sendError(res, t.toString());
			}
		}
	}
	
	/**
	 * You only have to override this method to support doGet().
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res, List path)
		throws Exception {
		// by default we don't support this API
		sendMethodNotAllowed(res, "Resource does not support GET");
	}

	///////////////////////////////////////////////////////////////////////////
    //
    // doPost()
    //
    ///////////////////////////////////////////////	
	
	/**
	 * Parses the URL and dispatches to doPost(req, res, path).
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res) 
		throws ServletException, IOException {
		List path = null;
		try {
			path = parseURL(req);
		}
		catch( Throwable t ) {
			sendSyntaxError(res, "Syntax error in URI");
		}
		
		if( path != null ) { 
			try { 
				doPost(req, res, path);
			}
			catch (Throwable t){
				log.error("Exception in doPost(): " + t, t);
				sendError(res, t.toString());
			}
		}
	}

	/**
	 * You only have to override this method to support a POST.
	 */	
	public void doPost(HttpServletRequest req, HttpServletResponse res, List path)
		throws Exception {
		// by default we don't support this API
		sendMethodNotAllowed(res, "Resource does not support POST");
	}	
	
	///////////////////////////////////////////////////////////////////////////
    //
    // doPut()
    //
    ///////////////////////////////////////////////	

	/**
	 * Parses the URL and dispatches to doPut(req, res, path).
	 */
	public void doPut(HttpServletRequest req, HttpServletResponse res) 
		throws ServletException, IOException {
		List path = null;
		try {
			path = parseURL(req);
		}
		catch( Throwable t ) {
			sendSyntaxError(res, "Syntax error in URI");
		}
		
		if( path != null ) { 
			try { 
				doPut(req, res, path);
			}
			catch (Throwable t){
				log.error("Exception in doPut(): " + t, t);
				sendError(res, t.toString());
			}
		}
	}
	
	/**
	 * You only have to override this method to support a Put.
	 */	
	public void doPut(HttpServletRequest req, HttpServletResponse res, List path)
		throws Exception {
		// by default we don't support this API
		sendMethodNotAllowed(res, "Resource does not support PUT");
	}
	
	///////////////////////////////////////////////////////////////////////////
    //
    // doDelete()
    //
    ///////////////////////////////////////////////	

	/**
	 * Parses the URL and dispatches to doDelete(req, res, path).
	 */
	public void doDelete(HttpServletRequest req, HttpServletResponse res) 
		throws ServletException, IOException {
		List path = null;
		try {
			path = parseURL(req);
		}
		catch( Throwable t ) {
			sendSyntaxError(res, "Syntax error in URI");
		}
		
		if( path != null ) { 
			try { 
				doDelete(req, res, path);
			}
			catch (Throwable t){
				log.error("Exception in doDelete(): " + t, t);
				sendError(res, t.toString());
			}
		}
	}
	
	/**
	 * You only have to override this method to support a doDelete().
	 */	
	public void doDelete(HttpServletRequest req, HttpServletResponse res, List path)
		throws Exception {
		// by default we don't support this API
		sendMethodNotAllowed(res, "Resource does not support DELETE");
	}
	
}
