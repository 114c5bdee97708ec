/*
 * Converts a provisioning plan between the nested Map form that JsonUtil reads and writes and
 * typed objects. On each level, fromMap builds the level below from the Maps it finds and drops
 * other entries. toMap walks back down, each level rendering its children. resultFromMap and
 * putResult handle every "result" key, so a result a handler sets between parsing and rendering is
 * sent back, and a level with no result has no such key.
 */
package branobex.integration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The changes to make for one identity: a list of AccountRequest objects, one per application
 * account, each holding AttributeRequest objects. The results a handler sets on accounts and
 * attributes are carried in the map form, so a plan sent back to the caller reports them.
 */
public class ProvisioningPlan {

    String _identity;
    /**
     * Stays null when the source has no "accounts" List. It is then also left out of toMap.
     */
    List _accounts;

    public static final String ATT_IDENTITY = "identity";
    public static final String ATT_ACCOUNTS = "accounts";

    public ProvisioningPlan(Map map) {
        fromMap(map);
    }

    public String getIdentity() {
        return _identity;
    }

    public List getAccountRequests() {
        return _accounts;
    }

    //
    // Rendering
    //

    public Map toMap() {
        // Identity is always put, even as null. The accounts key appears only when a list was
        // read, so a plan without accounts renders as one entry.
        Map map = new HashMap();
        map.put(ATT_IDENTITY, _identity);
        if (_accounts != null) {
            List list = new ArrayList();
            for (int i = 0; i < _accounts.size(); i++)
                list.add(((AccountRequest)_accounts.get(i)).toMap());
            map.put(ATT_ACCOUNTS, list);
        }
        return map;
    }

    /**
     * Account entries that are not Maps are dropped.
     */
    public void fromMap(Map src) {
        // A missing identity leaves the field as it was, so calling fromMap again does not clear
        // an earlier value.
        Object value = src.get(ATT_IDENTITY);
        if (value != null)
            _identity = value.toString();

        value = src.get(ATT_ACCOUNTS);
        // A value that is not a List, such as a string, is ignored. An empty List gives an empty
        // account list rather than null.
        if (value instanceof List) {
            List list = (List)value;
            _accounts = new ArrayList();
            for (int i = 0; i < list.size(); i++) {
                Object el = list.get(i);
                if (el instanceof Map)
                    _accounts.add(new AccountRequest((Map)el));
            }
        }
    }

    /**
     * Any non-Map value, null included, reads as no result.
     */
    static RequestResult resultFromMap(Object value) {
        return (value instanceof Map) ? new RequestResult((Map)value) : null;
    }

    /**
     * A null result adds no key, which keeps a round trip from adding "result": null entries.
     */
    static void putResult(Map map, String key, RequestResult result) {
        if (result != null)
            map.put(key, result.toMap());
    }

    /**
     * The changes to one account of one application.
     */
    public static class AccountRequest {

        String _application;
        String _operation;
        String _nativeIdentity;
        List _attributes;
        RequestResult _result;

        public static final String ATT_APPLICATION = "application";
        public static final String ATT_OPERATION = "operation";
        public static final String ATT_NATIVE_IDENTITY = "nativeIdentity";
        public static final String ATT_ATTRIBUTES = "attributes";
        public static final String ATT_RESULT = "result";

        public AccountRequest(Map map) {
            fromMap(map);
        }

        public String getApplication() {
            return _application;
        }

        public String getOperation() {
            return _operation;
        }

        public String getNativeIdentity() {
            return _nativeIdentity;
        }

        public void setNativeIdentity(String s) {
            _nativeIdentity = s;
        }

        public List getAttributeRequests() {
            return _attributes;
        }

        /**
         * Creates the list lazily on the first non-null request, so an account without attributes
         * keeps a null list. A null argument is ignored.
         */
        public void add(AttributeRequest att) {
            if (att != null) {
                if (_attributes == null)
                    _attributes = new ArrayList();
                _attributes.add(att);
            }
        }

        public RequestResult getResult() {
            return _result;
        }

        public void setResult(RequestResult result) {
            _result = result;
        }

        /**
         * Application, operation and nativeIdentity are always put, even when null, so the
         * rendered map has those keys. Attributes and result appear only when present.
         */
        public Map toMap() {
            Map map = new HashMap();
            map.put(ATT_APPLICATION, _application);
            map.put(ATT_OPERATION, _operation);
            map.put(ATT_NATIVE_IDENTITY, _nativeIdentity);
            if (_attributes != null) {
                List list = new ArrayList();
                for (int i = 0; i < _attributes.size(); i++)
                    list.add(((AttributeRequest)_attributes.get(i)).toMap());
                map.put(ATT_ATTRIBUTES, list);
            }
            putResult(map, ATT_RESULT, _result);
            return map;
        }

        /**
         * Fields are read through RemoteIntegration.getString. Attributes are appended through add
         * and not reset, so a second fromMap on the same object adds to those already held.
         */
        public void fromMap(Map src) {
            _application = RemoteIntegration.getString(src, ATT_APPLICATION);
            _operation = RemoteIntegration.getString(src, ATT_OPERATION);
            _nativeIdentity = RemoteIntegration.getString(src, ATT_NATIVE_IDENTITY);
            _result = resultFromMap(src.get(ATT_RESULT));
            Object value = src.get(ATT_ATTRIBUTES);
            if (value instanceof List) {
                List list = (List)value;
                for (int i = 0; i < list.size(); i++) {
                    Object el = list.get(i);
                    if (el instanceof Map)
                        add(new AttributeRequest((Map)el));
                }
            }
        }
    }

    /**
     * One attribute change: a name, an operation (Add, Remove or Set) and a value that is one
     * object or a List.
     */
    public static class AttributeRequest {

        String _name;
        String _operation;
        /**
         * Kept exactly as parsed: a string, number or List such as ["a", "b"].
         */
        Object _value;
        RequestResult _result;

        public static final String ATT_NAME = "name";
        public static final String ATT_OPERATION = "operation";
        public static final String ATT_VALUE = "value";
        public static final String ATT_RESULT = "result";

        public AttributeRequest() {
        }

        /**
         * The value is taken as the raw object so that a List stays a List. The other fields go
         * through getString.
         */
        public AttributeRequest(Map map) {
            _name = RemoteIntegration.getString(map, ATT_NAME);
            _operation = RemoteIntegration.getString(map, ATT_OPERATION);
            _value = map.get(ATT_VALUE);
            _result = resultFromMap(map.get(ATT_RESULT));
        }

        public String getName() {
            return _name;
        }

        public void setName(String s) {
            _name = s;
        }

        public String getOperation() {
            return _operation;
        }

        public void setOperation(String s) {
            _operation = s;
        }

        public Object getValue() {
            return _value;
        }

        public void setValue(Object value) {
            _value = value;
        }

        public RequestResult getResult() {
            return _result;
        }

        public void setResult(RequestResult result) {
            _result = result;
        }

        /**
         * All three fields are always put, even as null. The result is added only when set.
         */
        public Map toMap() {
            Map map = new HashMap();
            map.put(ATT_NAME, _name);
            map.put(ATT_OPERATION, _operation);
            map.put(ATT_VALUE, _value);
            putResult(map, ATT_RESULT, _result);
            return map;
        }
    }
}
