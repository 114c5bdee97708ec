/*
 * Reads OIM groups through the context's tcGroupOperationsIntf and changes group membership for
 * users identified by a numeric key. Lookups by name call findGroups with a filter on the
 * group-name column. getGroup copies the resulting row into a map from column name to non-empty
 * string. addUser and removeUser rely on that map to turn a group name into the numeric group key
 * that the membership calls take. The list forms apply the single-name form to each element in
 * order.
 */
package branobex.integration.oim;

import Thor.API.Operations.tcGroupOperationsIntf;
import Thor.API.tcResultSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GroupManager {

    private static Log log = LogFactory.getLog(GroupManager.class);

    public static final String OIM_GROUPNAME = "Groups.Group Name";
    public static final String OIM_KEY = "Groups.Key";

    OIMContext _context;

    public GroupManager(OIMContext context) {
        _context = context;
    }

    public List getGroups() throws Exception {

        List groups = new ArrayList();
        tcGroupOperationsIntf grpOps = _context.getGroupOperations();
        // An empty filter map is passed, and the loop keeps only the group-name column of each row
        // the result set returns.
        Map filter = new HashMap();
        tcResultSet rs = grpOps.findGroups(filter);

        for (int i = 0; i < rs.getRowCount(); i++) {
            rs.goToRow(i);

            // only the name is collected
            String name = rs.getStringValue(OIM_GROUPNAME);
            groups.add(name);
        }

        return groups;
    }

    /**
     * Copies one column of the current row into obj, and stores nothing when the value is null,
     * empty or cannot be read. A read failure is logged and swallowed, so one bad column does not
     * stop the remaining columns.
     */
    private void putValue(Map obj, String name, tcResultSet rs) {

        String value = null;
        try {
            value = rs.getStringValue(name);
            if (value != null && value.length() == 0)
                value = null;
        }
        catch (Throwable t) {
            if (log.isErrorEnabled()) { 
                log.error("Unable to get string value for column: " + name);
                log.error(t.getMessage(), t);
            }
        }

        if (value != null)
            obj.put(name, value);
    }

    public Map getGroup(String name) throws Exception {

        Map group = new HashMap();

        if (log.isInfoEnabled()) { 
            log.info("getGroup: " + name);
        }

        tcGroupOperationsIntf grpOps = _context.getGroupOperations();

        Map att = new HashMap();
        att.put(OIM_GROUPNAME, name);
        tcResultSet rs = grpOps.findGroups(att);

        if (rs == null || rs.isEmpty())
            throw new Exception("Unknown group: " + name);

        // Every column goes through putValue, so empty columns are left out of the returned map
        // rather than mapped to empty strings.
        String columnNames[] = rs.getColumnNames();
        for (int i = 0 ; i < columnNames.length ; i++) { 
            putValue(group, columnNames[i], rs);
        }

        return group;
    }

    public List renderGroup(String name) throws Exception {

        List lines = new ArrayList();

        tcGroupOperationsIntf grpOps = _context.getGroupOperations();
        
        Map att = new HashMap();
        att.put(OIM_GROUPNAME, name);
        tcResultSet rs = grpOps.findGroups(att);

        if (rs == null || rs.isEmpty())
            throw new Exception("Unknown group: " + name);

        // The result set and the lines list are passed to the context's renderResult with a "Role"
        // label, and lines is returned as that call leaves it.
        _context.renderResult("Role", null, rs, lines);

        return lines;
    }

    // 
    // Provisioning
    //

    public void addUser(String groupName, long userKey)
        throws Exception {

        tcGroupOperationsIntf grpOps = _context.getGroupOperations();

        // must convert group name to key for this
        Map group = getGroup(groupName);
        // If the key column was empty or unreadable, putValue left it out and this get yields
        // null, so toString throws. A non-numeric key makes parseLong throw NumberFormatException.
        String key = group.get(OIM_KEY).toString();
        long groupKey = Long.parseLong(key);

        if (log.isInfoEnabled()) { 
            log.info("Adding User with Key=" + userKey + 
                    " to Role " + groupName);
        }

        grpOps.addMemberUser(groupKey, userKey);
    }

    public void addUser(List groups, long userKey)
        throws Exception {

        // Each element is converted with toString. An exception on any name stops the loop, and
        // the groups handled before it stay changed.
        for (Iterator it = groups.iterator() ; it.hasNext() ;) {
            addUser(it.next().toString(), userKey);
        }
    }

    public void removeUser(String groupName, long userKey)
        throws Exception {

        tcGroupOperationsIntf grpOps = _context.getGroupOperations();

        // must convert group name to key for this
        Map group = getGroup(groupName);
        String key = group.get(OIM_KEY).toString();
        long groupKey = Long.parseLong(key);

        if (log.isInfoEnabled()) { 
            log.info("Removing User with Key=" + userKey + 
                    " from Role " + groupName);
        }

        grpOps.removeMemberUser(groupKey, userKey);
    }

    public void removeUser(List groups, long userKey)
        throws Exception {

        for (Iterator it = groups.iterator() ; it.hasNext() ;) {
            removeUser(it.next().toString(), userKey);
        }
    }

}
