/*
 * A named resource with an optional instance and a list of RoleEntitlement objects, sitting
 * between RoleDefinition and RoleEntitlement in the map form. toMap renders each entitlement
 * through that entitlement's own toMap. fromMap builds new entitlements from map elements, the
 * same way RoleDefinition handles its resources.
 */
package branobex.integration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoleResource {

    String _name;
    String _instance;
    List _entitlements;

    public static final String ATT_NAME = "name";
    public static final String ATT_INSTANCE = "instance";
    public static final String ATT_ENTITLEMENTS = "entitlements";

    public RoleResource() {
    }

    public RoleResource(Map src) {
        fromMap(src);
    }

    public void setName(String s) {
	_name = s;
    }

    public String getName() {
	return _name;
    }

    public void setInstance(String s) {
	_instance = s;
    }

    public String getInstance() {
	return _instance;
    }

    public void setEntitlements(List ents) {
        _entitlements = ents;
    }

    public List getEntitlements() {
	return _entitlements;
    }

    //
    // Convenience Accessors
    //

    public void add(RoleEntitlement ent) {
	if (ent != null) {
            if (_entitlements == null)
                _entitlements = new ArrayList();
            _entitlements.add(ent);
        }
    }

    /**
     * Linear search returning the first entitlement with an equal name. It returns null if the
     * name is null, the list is null or nothing matches.
     */
    public RoleEntitlement get(String name) {
	RoleEntitlement found = null;
	if (_entitlements != null && name != null) {
	    for (int i = 0; i < _entitlements.size(); i++) {
		RoleEntitlement ent = (RoleEntitlement)_entitlements.get(i);
		if (name.equals(ent.getName())) {
		    found = ent;
                    break;
                }
            }
        }
        return found;
    }

    //
    // Rendering
    //

    public Map toMap() {
        // The name is always written and the instance only when it is set. Entitlements are
        // written only when the list is non-empty, so an empty list and a null list render the
        // same.
        Map map = new HashMap();
        map.put(ATT_NAME, _name);
        if (_instance != null)
            map.put(ATT_INSTANCE, _instance);
 
        if (_entitlements != null && _entitlements.size() > 0) {
            List entlist = new ArrayList();
            for (int i = 0; i < _entitlements.size(); i++) {
                RoleEntitlement ent = (RoleEntitlement)_entitlements.get(i);
                entlist.add(ent.toMap());
            }
            map.put(ATT_ENTITLEMENTS, entlist);
        }

        return map;
    }

    /**
     * Absent or null keys keep the existing field values. The instance is stored through toString,
     * and non-map entitlement elements are skipped.
     */
    public void fromMap(Map src) {

        Object value = src.get(ATT_NAME);
        if (value != null)
            _name = value.toString();

        value = src.get(ATT_INSTANCE);
        if (value != null)
            _instance = value.toString();

        value = src.get(ATT_ENTITLEMENTS);
        if (value instanceof List) {
            List list = (List)value;
            List entlist = new ArrayList();
            for (int i = 0; i < list.size(); i++) {
                Object el = list.get(i);
                if (el instanceof Map)
                    entlist.add(new RoleEntitlement((Map)el));
            }
            _entitlements = entlist;
        }
    }

}
