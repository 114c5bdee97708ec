/*
 * Holds a role as a name, an ordered list of RoleResource objects and a free-form attribute map,
 * and converts it to and from nested maps of lists, maps and strings. toMap renders each resource
 * through that resource's own toMap. fromMap, which the map constructor also runs, builds new
 * resources from map elements, so a definition can travel through JsonUtil or any other map-based
 * transport. add and put create their collections on first use, so either path can start from an
 * empty object.
 */
package branobex.integration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoleDefinition {

    String _name;
    List _resources;
    Map _attributes;

    public static final String ATT_REQUIRED_ROLES = "requiredRoles";
    public static final String ATT_NAME = "name";
    public static final String ATT_RESOURCES = "resources";
    public static final String ATT_ATTRIBUTES = "attributes";

    public RoleDefinition() {
    }

    public RoleDefinition(Map map) {
        fromMap(map);
    }

    public void setName(String s) {
	_name = s;
    }

    public String getName() {
	return _name;
    }

    public void setResources(List resources) {
        _resources = resources;
    }

    public List getResources() {
	return _resources;
    }

    public void setAttributes(Map atts) {
        _attributes = atts;
    }

    public Map getAttributes() {
	return _attributes;
    }

    public void add(RoleResource res) {
	if (res != null) {
	    if (_resources == null)
		_resources = new ArrayList();

            _resources.add(res);
        }
    }

    public void put(String name, Object value) {
	
	if (_attributes == null)
	    _attributes = new HashMap();
	    
	_attributes.put(name, value);
    }

    public Object get(String name) {
	return (_attributes != null) ? _attributes.get(name) : null;
    }

    public String getString(String name) {
	String svalue = null;
	Object value = get(name);
	if (value != null)
	    svalue = value.toString();

	return svalue;
    }

    /**
     * Returns the first resource whose name equals the argument. It returns null when the name is
     * null, the list is null or nothing matches. Names are not required to be unique, so a later
     * resource with the same name is never returned.
     */
    public RoleResource getResource(String name) {
	RoleResource found = null;
        if (_resources != null && name != null) {
            for (int i = 0; i < _resources.size(); i++) {
                RoleResource res = (RoleResource)_resources.get(i);
                if (name.equals(res.getName())) {
                    found = res;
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
        // The name key is always written, even when it is null. Resources appear only when at
        // least one exists. The attribute map is stored as the same instance, so changes to the
        // attributes in the returned map reach this definition.
        Map map = new HashMap();
        map.put(ATT_NAME, _name);

        if (_resources != null && _resources.size() > 0) {
            List reslist = new ArrayList();
            for (int i = 0; i < _resources.size(); i++) {
                RoleResource res = (RoleResource)_resources.get(i);
                reslist.add(res.toMap());
            }
            map.put(ATT_RESOURCES, reslist);
        }

	if (_attributes != null)
	    map.put(ATT_ATTRIBUTES, _attributes);

        return map;
    }

    /**
     * Keys absent from src leave the current fields unchanged rather than clearing them, and the
     * attribute map is kept as the same instance. Non-map elements of the resource list are
     * dropped, so a list of [map, "x"] yields one resource.
     */
    public void fromMap(Map src) {

        Object value = src.get(ATT_NAME);
        if (value != null)
            _name = value.toString();

	value = src.get(ATT_ATTRIBUTES);
	if (value instanceof Map)
	    _attributes = (Map)value;
            
        value = src.get(ATT_RESOURCES);
        if (value instanceof List) {
            List list = (List)value;
            List reslist = new ArrayList();
            for (int i = 0; i < list.size(); i++) {
                Object el = list.get(i);
                if (el instanceof Map)
                    reslist.add(new RoleResource((Map)el));
            }
            _resources = reslist;
        }
    }

}
