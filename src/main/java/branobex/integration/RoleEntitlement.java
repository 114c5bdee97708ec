/*
 * A named entitlement carrying a list of string values and an optional type, where the type
 * "permission" marks it as a permission. Only the name and values pass through toMap and fromMap,
 * so the type does not survive a round trip through maps.
 */
package branobex.integration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoleEntitlement {

    String _name;
    String _type;
    List _values;

    public static final String TYPE_PERMISSION = "permission";

    public static final String ATT_NAME = "name";
    public static final String ATT_VALUES = "values";

    public RoleEntitlement() {
    }

    public RoleEntitlement(Map map) {
        fromMap(map);
    }

    public void setName(String s) {
	_name = s;
    }

    public String getName() {
	return _name;
    }

    public void setType(String s) {
        _type = s;
    }

    public String getType() {
        return _type;
    }

    public void setValues(List vals) {
        _values = vals;
    }

    public List getValues() {
	return _values;
    }

    //
    // Convenience accessors
    //

    public void setPermission(boolean permission) {
        setType(permission ? TYPE_PERMISSION : null);
    }

    public boolean isPermission() {
        return TYPE_PERMISSION.equals(_type);
    }

    public void add(String value) {
	if (value != null) {
	    if (_values == null)
		_values = new ArrayList();
	    _values.add(value);
        }
    }

    public void setValue(String val) {
        // Clearing first makes this a replace. After setValue("a") on ["x","y"] the list is ["a"],
        // and a null argument leaves the list null.
        _values = null;
        add(val);
    }

    /**
     * Returns the first value, or null when there are none. The element is cast to String, so a
     * list from fromMap holding another type fails here with a ClassCastException.
     */
    public String getValue() {
	String val = null;
	if (_values != null && _values.size() > 0)
	    val = (String)_values.get(0);
	return val;
    }

    //
    // Rendering
    //

    public Map toMap() {
        Map map = new HashMap();
        map.put(ATT_NAME, _name);

        if (_values != null)
            map.put(ATT_VALUES, _values);

        return map;
    }

    public void fromMap(Map src) {

        Object value = src.get(ATT_NAME);
        if (value != null)
            _name = value.toString();
        
        value = src.get(ATT_VALUES);
        if (value instanceof List)
            _values = (List)value;
    }

}
