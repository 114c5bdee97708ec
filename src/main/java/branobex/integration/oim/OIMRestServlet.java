/*
 * Serves read-only OIM data over HTTP GET on top of IntegrationServlet, choosing the action from
 * the first path element and taking a user, group or resource name from the second. The plain
 * forms return JSON from JsonUtil through sendResult. The debug forms take the text lines the
 * integration renders, escape each one with escapeHtml and join them with <br> into a page sent by
 * sendHtml. Every branch casts the superclass handler to OIMIntegration, so any other handler type
 * causes a ClassCastException. Paths that match none of the names go to the superclass doGet.
 */
package branobex.integration.oim;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.integration.IntegrationServlet;
import branobex.integration.JsonUtil;

public class OIMRestServlet extends IntegrationServlet {

    private static Log log = LogFactory.getLog(OIMRestServlet.class);

    /**
     * Values matched against the first path element. The match is exact and case-sensitive because
     * it goes through equals.
     */
    public static final String RESOURCE_USERS = "users";
    public static final String RESOURCE_USER = "user";
    public static final String RESOURCE_DEBUG = "debug";
    public static final String RESOURCE_GROUPS = "groups";
    public static final String RESOURCE_GROUP = "group";
    public static final String RESOURCE_GROUP_DEBUG = "groupdebug";
    public static final String RESOURCE_RESOURCES = "resources";
    public static final String RESOURCE_RESOURCE = "resource";
    public static final String RESOURCE_RESOURCE_DEBUG = "resourcedebug";

    /**
     * super.init runs first so that IntegrationServlet is set up before this servlet logs its
     * start.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        if (log.isErrorEnabled()) 
            log.error("init");
    }

    //
    // HTTP Methods
    //

    /**
     * Handle a GET request.  The first path element selects the OIM
     * users, groups or resources to return, either as JSON or as an
     * HTML debug rendering.  Any other path is passed to the superclass.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res, 
                      List path)
        throws Exception {

        // Element 0 selects the branch, and element 1, where a branch uses it, is the object name.
        // No branch reads any further elements.
        String resource = getPath(path, 0);

        if (RESOURCE_USERS.equals(resource)) {
            OIMIntegration oim = (OIMIntegration)getHandler();
            List users = oim.getUsers();
            sendResult(res, JsonUtil.render(users));
        }
        else if (RESOURCE_USER.equals(resource)) {
            OIMIntegration oim = (OIMIntegration)getHandler();
            String name = getPath(path, 1);
            Map user = oim.getUser(name);
            sendResult(res, JsonUtil.render(user));
        }
        else if (RESOURCE_DEBUG.equals(resource)) {
            OIMIntegration oim = (OIMIntegration)getHandler();
            String name = getPath(path, 1);
            List lines = oim.renderUser(name);
            // A null rendering yields a short plain-text message through sendResult instead of an
            // HTML page.
            if (lines == null)
                sendResult(res, "No user: " + name);
            else {
                // Lines are escaped one at a time, so markup inside rendered values, such as
                // "a<b", shows as text. Each line ends with a <br> tag, including the last one.
                StringBuffer b = new StringBuffer();
                for (int i = 0; i < lines.size(); i++) {
                    b.append(escapeHtml(lines.get(i)));
                    b.append("<br>");
                }
                sendHtml(res, b.toString());
            }
        }
        else if (RESOURCE_GROUPS.equals(resource)) {
            OIMIntegration oim = (OIMIntegration)getHandler();
            List groups = oim.getGroups();
            sendResult(res, JsonUtil.render(groups));
        }
        else if (RESOURCE_GROUP.equals(resource)) {
            OIMIntegration oim = (OIMIntegration)getHandler();
            // An unknown group name makes getGroup throw "Unknown group", so the exception leaves
            // doGet instead of producing a JSON result.
            String name = getPath(path, 1);
            Map group = oim.getGroup(name);
            sendResult(res, JsonUtil.render(group));
        }
        else if (RESOURCE_GROUP_DEBUG.equals(resource)) {
            OIMIntegration oim = (OIMIntegration)getHandler();
            String name = getPath(path, 1);
            List lines = oim.renderGroup(name);
            if (lines == null)
                sendResult(res, "No group: " + name);
            else {
                StringBuffer b = new StringBuffer();
                for (int i = 0; i < lines.size(); i++) {
                    b.append(escapeHtml(lines.get(i)));
                    b.append("<br>");
                }
                sendHtml(res, b.toString());
            }
        }
        else if (RESOURCE_RESOURCES.equals(resource)) {
            // The resource list and single resource come directly from the context, not from a
            // manager.
            OIMIntegration oim = (OIMIntegration)getHandler();
            List result = oim.getResources();
            sendResult(res, JsonUtil.render(result));
        }
        else if (RESOURCE_RESOURCE.equals(resource)) {
            OIMIntegration oim = (OIMIntegration)getHandler();
            String name = getPath(path, 1);
            Map result = oim.getResource(name);
            sendResult(res, JsonUtil.render(result));
        }
        else if (RESOURCE_RESOURCE_DEBUG.equals(resource)) {
            OIMIntegration oim = (OIMIntegration)getHandler();
            String name = getPath(path, 1);
            List lines = oim.renderResource(name);
            if (lines == null)
                sendResult(res, "No resource: " + name);
            else {
                StringBuffer b = new StringBuffer();
                for (int i = 0; i < lines.size(); i++) {
                    b.append(escapeHtml(lines.get(i)));
                    b.append("<br>");
                }
                sendHtml(res, b.toString());
            }
        }
        else {
            // Unmatched names, including a null first element, which equals never matches, are
            // handled by IntegrationServlet's doGet.
            super.doGet(req, res, path);
        }
    }

    /**
     * Replaces the five HTML-significant characters with entities and copies everything else. A
     * line "a<b" becomes "a&lt;b". Each character is handled once, so an existing "&lt;" becomes
     * "&amp;lt;" and displays as typed. A null object becomes the text "null".
     */
    private static String escapeHtml(Object o) {
        String s = String.valueOf(o);
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Sends msg as a 200 HTML response with an explicit length. The length is the UTF-8 byte
     * count, not the character count, so "é" counts as 2. The content type names the same charset,
     * so the bytes the writer produces match the declared length.
     */
    public void sendHtml(HttpServletResponse response, String msg) 
        throws Exception {
        
        response.setStatus(HttpServletResponse.SC_OK);

        // The charset has to be set before getWriter is called for the writer to use it. Calling
        // getWriter first would fix the encoding before this line runs.
        response.setContentType("text/html; charset=UTF-8");
        if (msg != null) {
            String charset = "UTF-8";
            byte[] raw = msg.getBytes(charset);
            response.setContentLength(raw.length);
        }
        else 
            response.setContentLength(0);

        PrintWriter out = response.getWriter();

        // the writer encodes to bytes using the response character encoding
        out.print(msg);
        out.flush();
    }
}
