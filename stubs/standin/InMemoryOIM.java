// Stand-in for an Oracle Identity Manager server, not a rebuilt one: users, groups, resources with
// their process and child forms, and the users' resource instances, held in memory, one instance
// for the life of the JVM. tcUtilityFactory hands it out for each operations interface. Its
// starting data is read from oim-data.txt in the XL.HomeDir folder (stubs/oim).
package standin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import Thor.API.Exceptions.tcVersionNotFoundException;
import Thor.API.Operations.tcAccessPolicyOperationsIntf;
import Thor.API.Operations.tcFormDefinitionOperationsIntf;
import Thor.API.Operations.tcFormInstanceOperationsIntf;
import Thor.API.Operations.tcGroupOperationsIntf;
import Thor.API.Operations.tcLookupOperationsIntf;
import Thor.API.Operations.tcObjectOperationsIntf;
import Thor.API.Operations.tcProvisioningOperationsIntf;
import Thor.API.Operations.tcUserOperationsIntf;
import Thor.API.tcResultSet;

public class InMemoryOIM implements tcUserOperationsIntf, tcGroupOperationsIntf,
        tcFormInstanceOperationsIntf, tcFormDefinitionOperationsIntf, tcAccessPolicyOperationsIntf,
        tcObjectOperationsIntf, tcLookupOperationsIntf, tcProvisioningOperationsIntf {

    public static final String DATA_FILE = "oim-data.txt";

    static final String USER_KEY = "Users.Key";
    static final String USER_ID = "Users.User ID";
    static final String USER_STATUS = "Users.Status";
    static final String[] USER_COLUMNS = { USER_KEY, USER_ID, "Users.First Name", "Users.Middle Name",
        "Users.Last Name", "Users.Email", USER_STATUS, "Users.Lock User", "Users.Disable User",
        "Users.Xellerate Type", "Users.Creation Date", "Users.Row Version" };
    static final String GROUP_KEY = "Groups.Key";
    static final String GROUP_NAME = "Groups.Group Name";
    static final String[] GROUP_COLUMNS = { GROUP_KEY, GROUP_NAME };
    static final String[] OBJECT_COLUMNS = { "Objects.Key", "Objects.Name" };
    static final String[] INSTANCE_COLUMNS = { "Users-Object Instance For User.Key", "Objects.Key",
        "Objects.Name", "Objects.Object Status.Status", "Object Instance.Status", "Process Instance.Key",
        "Process Instance.Status", "Objects.Object Form Name", "Process.Process Definition.Process Form Name" };
    static final String FORM_KEY = "Structure Utility.Key";
    static final String[] FORM_COLUMNS = { FORM_KEY, "Structure Utility.Table Name",
        "Structure Utility.Description", "Structure Utility.Form Type" };
    static final String[] FIELD_COLUMNS = { "Structure Utility.Additional Columns.Name",
        "Structure Utility.Additional Columns.Field Label", "Structure Utility.Additional Columns.Variant Type" };
    static final String[] CHILD_COLUMNS = { "Structure Utility.Table Name", "Structure Utility.Description",
        "Structure Utility.Child Tables.Child Key", "Structure Utility.Child Tables.Child Version" };

    static InMemoryOIM _instance;

    /**
     * The one OIM of this JVM, loaded from the data file in the home folder on the first call.
     */
    public static synchronized InMemoryOIM get(String home) throws Exception {
        // This in-memory data is never written back to the data file or sent to any server, so
        // every change is lost when the JVM ends, whereas Oracle Identity Manager keeps its data
        // in its database.
        if (_instance == null) {
            if (home == null)
                throw new Exception("XL.HomeDir is not set");
            InMemoryOIM oim = new InMemoryOIM();
            oim.load(Path.of(home, DATA_FILE));
            _instance = oim;
        }
        return _instance;
    }

    static class Form {
        long key;
        String table, description, type;
        Integer version;
        List<String[]> fields = new ArrayList<>();
        List<Form> children = new ArrayList<>();

        String[] fieldNames() {
            return fields.stream().map(f -> f[0]).toArray(String[]::new);
        }

        String[] field(String name) throws Exception {
            for (String[] f : fields)
                if (f[0].equals(name))
                    return f;
            throw new Exception("No field " + name + " in form " + table);
        }
    }

    static class Resource {
        long key, processKey;
        String name;
        Form form;
    }

    static class Instance {
        long key, userKey, processKey;
        Resource resource;
        String status;
        Map<String, Object> data = new HashMap<>();
        Map<Long, List<Map<String, Object>>> childRows = new HashMap<>();
    }

    long _nextKey = 1;
    Map<Long, Map<String, Object>> _users = new LinkedHashMap<>();
    Map<Long, Set<Long>> _memberships = new HashMap<>();
    Map<Long, Map<String, Object>> _groups = new LinkedHashMap<>();
    Map<Long, Resource> _resources = new LinkedHashMap<>();
    Map<Long, Form> _forms = new LinkedHashMap<>();
    Map<Long, Instance> _instances = new LinkedHashMap<>();

    //
    // Helpers
    //

    static String text(Object o) {
        if (o instanceof Collection)
            return String.join(",", ((Collection<?>)o).stream().map(String::valueOf).toArray(String[]::new));
        return (o == null) ? "" : o.toString();
    }

    /**
     * A row matches when each criterion, compared as text, equals its column; "*" matches any text.
     */
    static boolean matches(Map<String, Object> row, Map criteria) {
        for (Object o : criteria.entrySet()) {
            Map.Entry e = (Map.Entry)o;
            String pattern = Pattern.quote(text(e.getValue())).replace("*", "\\E.*\\Q");
            if (!text(row.get(e.getKey())).matches(pattern))
                return false;
        }
        return true;
    }

    static List<Map<String, Object>> select(Collection<Map<String, Object>> rows, Map criteria) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> row : rows)
            if (criteria == null || matches(row, criteria))
                found.add(row);
        return found;
    }

    /**
     * A result set holds copies, so later changes do not show in it.
     */
    static tcResultSet result(String[] columns, List<Map<String, Object>> rows) {
        List<Map<String, Object>> copies = new ArrayList<>();
        for (Map<String, Object> row : rows)
            copies.add(new HashMap<>(row));
        return new tcResultSet(columns, copies);
    }

    static Map<String, Object> row(String[] columns, Object... values) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < columns.length; i++)
            row.put(columns[i], values[i]);
        return row;
    }

    static <T> T found(T value, String what, long key) throws Exception {
        if (value == null)
            throw new Exception("Unknown " + what + " key: " + key);
        return value;
    }

    Map<String, Object> user(long key) throws Exception {
        return found(_users.get(key), "user", key);
    }

    Form form(long key) throws Exception {
        return found(_forms.get(key), "form", key);
    }

    Instance instance(long userKey, long key) throws Exception {
        Instance inst = _instances.get(key);
        return found((inst != null && inst.userKey == userKey) ? inst : null, "object instance", key);
    }

    Instance process(long processKey) throws Exception {
        for (Instance inst : _instances.values())
            if (inst.processKey == processKey)
                return inst;
        throw new Exception("Unknown process instance key: " + processKey);
    }

    Map<String, Object> instanceRow(Instance i) {
        // Process Instance.Status is always Completed and Objects.Object Form Name is always empty
        // in this stub, whereas Oracle Identity Manager reports the status the provisioning
        // process actually reached.
        return row(INSTANCE_COLUMNS, i.key, i.resource.key, i.resource.name, i.status, i.status, i.processKey,
                   "Completed", "", i.resource.form.table);
    }

    Map<String, Object> formRow(Form f) {
        return row(FORM_COLUMNS, f.key, f.table, f.description, f.type);
    }

    /**
     * Date fields take yyyy-mm-dd text; an empty value clears a field.
     */
    static void setFields(Form form, Map<String, Object> data, Map values) throws Exception {
        for (Object o : values.entrySet()) {
            Map.Entry e = (Map.Entry)o;
            String[] field = form.field(String.valueOf(e.getKey()));
            String value = text(e.getValue());
            if (value.isEmpty())
                data.put(field[0], null);
            else if (!field[2].equalsIgnoreCase("Date"))
                data.put(field[0], value);
            else if (value.matches("\\d{4}-\\d{2}-\\d{2}"))
                data.put(field[0], java.sql.Date.valueOf(value));
            else
                throw new Exception("Not a yyyy-mm-dd date for field " + field[0] + ": " + value);
        }
    }

    /**
     * The key, the creation date and the row version are kept by the OIM itself.
     */
    static void setUserColumns(Map<String, Object> user, Map values) throws Exception {
        for (Object o : values.keySet()) {
            String name = String.valueOf(o);
            if (!Arrays.asList(USER_COLUMNS).contains(name) || name.equals(USER_KEY) ||
                name.equals("Users.Creation Date") || name.equals("Users.Row Version"))
                throw new Exception("Unknown or read-only user attribute: " + name);
            user.put(name, text(values.get(o)));
        }
    }

    //
    // Users
    //

    public synchronized tcResultSet findUsers(Map criteria) {
        return result(USER_COLUMNS, select(_users.values(), criteria));
    }

    public synchronized tcResultSet findAllUsers(Map criteria) {
        return findUsers(criteria);
    }

    public synchronized tcResultSet getActiveUsers(Map criteria) {
        Map all = new HashMap(criteria);
        all.put(USER_STATUS, "Active");
        return findUsers(all);
    }

    public synchronized long createUser(Map attributes) throws Exception {
        String id = text(attributes.get(USER_ID));
        if (id.isEmpty())
            throw new Exception("Missing " + USER_ID);
        if (!findUsers(Map.of(USER_ID, id)).isEmpty())
            throw new Exception("User already exists: " + id);
        long key = _nextKey++;
        Map<String, Object> user = row(new String[] { USER_KEY, USER_STATUS, "Users.Lock User",
            "Users.Disable User", "Users.Xellerate Type", "Users.Creation Date", "Users.Row Version" },
            key, "Active", "0", "0", "End-User", new java.sql.Date(System.currentTimeMillis()), "1");
        setUserColumns(user, attributes);
        _users.put(key, user);
        _memberships.put(key, new LinkedHashSet<>());
        return key;
    }

    /**
     * Changes the user on the result set's current row.
     */
    public synchronized void updateUser(tcResultSet users, Map attributes) throws Exception {
        Map<String, Object> user = user(users.getLongValue(USER_KEY));
        setUserColumns(user, attributes);
        user.put("Users.Row Version", String.valueOf(Long.parseLong(text(user.get("Users.Row Version"))) + 1));
    }

    public synchronized void deleteUser(long userKey) throws Exception {
        user(userKey).put(USER_STATUS, "Deleted");
    }

    public synchronized void disableUser(long userKey) throws Exception {
        user(userKey).putAll(Map.of(USER_STATUS, "Disabled", "Users.Disable User", "1"));
    }

    public synchronized void enableUser(long userKey) throws Exception {
        user(userKey).putAll(Map.of(USER_STATUS, "Active", "Users.Disable User", "0"));
    }

    public synchronized void unlockUsers(long[] userKeys) throws Exception {
        for (long key : userKeys)
            user(key).put("Users.Lock User", "0");
    }

    public synchronized tcResultSet getGroups(long userKey) throws Exception {
        user(userKey);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (long key : _memberships.get(userKey))
            rows.add(_groups.get(key));
        return result(GROUP_COLUMNS, rows);
    }

    public synchronized tcResultSet getObjects(long userKey) throws Exception {
        user(userKey);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Instance inst : _instances.values())
            if (inst.userKey == userKey)
                rows.add(instanceRow(inst));
        return result(INSTANCE_COLUMNS, rows);
    }

    public synchronized long provisionObject(long userKey, long objectKey) throws Exception {
        user(userKey);
        // Only records an instance with the status Provisioned and a process form whose fields are
        // all null; Oracle Identity Manager instead starts the resource's provisioning process,
        // whose tasks fill the form and set the status.
        Instance inst = new Instance();
        inst.resource = found(_resources.get(objectKey), "object", objectKey);
        inst.key = _nextKey++;
        inst.processKey = _nextKey++;
        inst.userKey = userKey;
        inst.status = "Provisioned";
        for (String name : inst.resource.form.fieldNames())
            inst.data.put(name, null);
        _instances.put(inst.key, inst);
        return inst.key;
    }

    public synchronized void revokeObject(long userKey, long instanceKey) throws Exception {
        // Revoking, enabling and disabling only change the status text here; the real calls run
        // the matching tasks of the resource's process.
        instance(userKey, instanceKey).status = "Revoked";
    }

    public synchronized void enableAppForUser(long userKey, long instanceKey) throws Exception {
        instance(userKey, instanceKey).status = "Enabled";
    }

    public synchronized void disableAppForUser(long userKey, long instanceKey) throws Exception {
        instance(userKey, instanceKey).status = "Disabled";
    }

    //
    // Groups
    //

    public synchronized tcResultSet findGroups(Map criteria) {
        return result(GROUP_COLUMNS, select(_groups.values(), criteria));
    }

    public synchronized void addMemberUser(long groupKey, long userKey) throws Exception {
        found(_groups.get(groupKey), "group", groupKey);
        user(userKey);
        _memberships.get(userKey).add(groupKey);
    }

    public synchronized void removeMemberUser(long groupKey, long userKey) throws Exception {
        found(_groups.get(groupKey), "group", groupKey);
        user(userKey);
        _memberships.get(userKey).remove(groupKey);
    }

    //
    // Form instances
    //

    public synchronized tcResultSet getProcessFormData(long processKey) throws Exception {
        Instance inst = process(processKey);
        return result(inst.resource.form.fieldNames(), List.of(inst.data));
    }

    public synchronized void setProcessFormData(long processKey, Map values) throws Exception {
        Instance inst = process(processKey);
        setFields(inst.resource.form, inst.data, values);
    }

    public synchronized long getProcessFormDefinitionKey(long processKey) throws Exception {
        return process(processKey).resource.form.key;
    }

    public synchronized int getProcessFormVersion(long processKey) throws Exception {
        Form form = process(processKey).resource.form;
        if (form.version == null)
            throw new tcVersionNotFoundException("No version of form " + form.table);
        return form.version;
    }

    public synchronized tcResultSet getChildFormDefinition(long formKey, int version) throws Exception {
        // The version argument is ignored because each form has a single definition here, while
        // Oracle Identity Manager keeps a form's fields and child forms separately for each form
        // version.
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Form child : form(formKey).children)
            rows.add(row(CHILD_COLUMNS, child.table, child.description, child.key,
                         (child.version == null) ? 0L : (long)child.version));
        return result(CHILD_COLUMNS, rows);
    }

    Form childForm(Instance inst, long childFormKey) throws Exception {
        Form child = form(childFormKey);
        if (!inst.resource.form.children.contains(child))
            throw new Exception("Form " + child.table + " is not a child of " + inst.resource.form.table);
        return child;
    }

    /**
     * Each row holds the child form's fields and its own key in the column TABLE_KEY.
     */
    public synchronized tcResultSet getProcessFormChildData(long childFormKey, long processKey) throws Exception {
        Instance inst = process(processKey);
        Form child = childForm(inst, childFormKey);
        List<String> columns = new ArrayList<>(Arrays.asList(child.fieldNames()));
        columns.add(child.table + "_KEY");
        return result(columns.toArray(new String[0]),
                      inst.childRows.getOrDefault(childFormKey, List.of()));
    }

    public synchronized long addProcessFormChildData(long childFormKey, long processKey, Map values) throws Exception {
        Instance inst = process(processKey);
        Form child = childForm(inst, childFormKey);
        Map<String, Object> row = new HashMap<>();
        for (String name : child.fieldNames())
            row.put(name, null);
        setFields(child, row, values);
        long key = _nextKey++;
        row.put(child.table + "_KEY", key);
        inst.childRows.computeIfAbsent(childFormKey, k -> new ArrayList<>()).add(row);
        return key;
    }

    public synchronized void removeProcessFormChildData(long childFormKey, long rowKey) throws Exception {
        String keyColumn = form(childFormKey).table + "_KEY";
        for (Instance inst : _instances.values()) {
            List<Map<String, Object>> rows = inst.childRows.get(childFormKey);
            if (rows != null && rows.removeIf(r -> Long.valueOf(rowKey).equals(r.get(keyColumn))))
                return;
        }
        throw new Exception("Unknown child form row key: " + rowKey);
    }

    //
    // Form definitions
    //

    public synchronized tcResultSet findForms(Map criteria) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Form f : _forms.values())
            rows.add(formRow(f));
        return result(FORM_COLUMNS, select(rows, criteria));
    }

    /**
     * Empty for a form without a version.
     */
    public synchronized tcResultSet getFormVersions(long formKey) throws Exception {
        Form form = form(formKey);
        String[] columns = { FORM_KEY, "Structure Utility.Latest Version" };
        List<Map<String, Object>> rows = new ArrayList<>();
        if (form.version != null)
            rows.add(row(columns, form.key, (long)form.version));
        return result(columns, rows);
    }

    public synchronized tcResultSet getFormFields(long formKey, int version) throws Exception {
        // As in getChildFormDefinition, the version argument is ignored and the form's only field
        // list is returned.
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String[] f : form(formKey).fields)
            rows.add(row(FIELD_COLUMNS, (Object[])f));
        return result(FIELD_COLUMNS, rows);
    }

    //
    // Objects (resources)
    //

    public synchronized tcResultSet getAssignableObjects() {
        return findObjects(Map.of());
    }

    public synchronized tcResultSet findObjects(Map criteria) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Resource r : _resources.values())
            rows.add(row(OBJECT_COLUMNS, r.key, r.name));
        return result(OBJECT_COLUMNS, select(rows, criteria));
    }

    public synchronized tcResultSet getProcessesForObject(long objectKey) throws Exception {
        Resource r = found(_resources.get(objectKey), "object", objectKey);
        String[] columns = { "Process Definition.Key", "Process Definition.Name", FORM_KEY };
        // Always one row, with the process named after the resource, where the real object can
        // have more than one process definition.
        return result(columns, List.of(row(columns, r.processKey, r.name, r.form.key)));
    }

    //
    // Starting data
    //

    Form newForm(String table, String description, String type, String version, String fields) {
        Form form = new Form();
        form.key = _nextKey++;
        form.table = table;
        form.description = description;
        form.type = type;
        form.version = version.isEmpty() ? null : Integer.valueOf(version);
        for (String f : DataFile.list(fields))
            form.fields.add(f.split("\\s*:\\s*"));
        _forms.put(form.key, form);
        return form;
    }

    Resource resource(String name) throws Exception {
        for (Resource r : _resources.values())
            if (r.name.equals(name))
                return r;
        throw new Exception("Unknown resource: " + name);
    }

    Instance lastInstance(String login, String resource) throws Exception {
        long userKey = findUsers(Map.of(USER_ID, login)).getLongValue(USER_KEY);
        Instance last = null;
        for (Instance inst : _instances.values())
            if (inst.userKey == userKey && inst.resource.name.equals(resource))
                last = inst;
        return found(last, resource + " account of user", userKey);
    }

    /**
     * One record a line, fields split by "|": see the head of the data file.
     */
    void load(Path file) throws Exception {
        for (String[] f : DataFile.records(file)) {
            switch (f[0]) {
            case "group":
                long key = _nextKey++;
                _groups.put(key, row(GROUP_COLUMNS, key, f[1]));
                break;
            case "user":
                long userKey = createUser(DataFile.pairs(f[1]));
                for (String group : DataFile.list(f[2]))
                    addMemberUser(findGroups(Map.of(GROUP_NAME, group)).getLongValue(GROUP_KEY), userKey);
                break;
            case "resource":
                Resource r = new Resource();
                r.key = _nextKey++;
                r.processKey = _nextKey++;
                r.name = f[1];
                r.form = newForm(f[2], f[1], "Process", f[3], f[4]);
                _resources.put(r.key, r);
                break;
            case "childform":
                resource(f[1]).form.children.add(newForm(f[2], f[3], "Child", f[4], f[5]));
                break;
            case "account":
                long owner = findUsers(Map.of(USER_ID, f[1])).getLongValue(USER_KEY);
                Instance inst = _instances.get(provisionObject(owner, resource(f[2]).key));
                inst.status = f[3];
                setFields(inst.resource.form, inst.data, DataFile.pairs(f[4]));
                break;
            case "childrow":
                Instance account = lastInstance(f[1], f[2]);
                for (Form child : account.resource.form.children)
                    if (child.table.equals(f[3]))
                        addProcessFormChildData(child.key, account.processKey, DataFile.pairs(f[4]));
                break;
            default:
                throw new Exception("Unknown record in " + file + ": " + String.join(" | ", f));
            }
        }
    }
}
