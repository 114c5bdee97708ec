package branobex.integration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Class which encapsulates arbitrary data to pass back and forth between
 * an integration endpoint and IdentityIQ. Some common data is defined for
 * the status of the request along with a list of strings meant to display
 * errors or warnings.
 *  
 * 
 */
public class RequestResult {
	
	//
    // Status constants
    //
	public static final String STATUS_SUCCESS = "success";
    public static final String STATUS_FAILURE = "failure";
    public static final String STATUS_RETRY = "retry";
    public static final String STATUS_WARNING = "warning";
    
    // Some non-specific statuses to adjust actions
    public static final String STATUS_NOT_STARTED = "notStarted";
    public static final String STATUS_IN_PROCESS = "inProcess";
	
    //
    // Instance Variables 
    //
    
    /**
     * The status. When writing your own Endpoint code you can use one of the
     * constants listed above or you can implement your own.
     */
    private String status;
    
    /**
     * The request ID. A String keyed by the target system which can be used to check
     * the status of the request later.
     */
    private String requestID;
    
    /**
     * A list of Strings of warnings. Typically the status should be set to success
     * if the warnings do not affect the success of the request. 
     */
    private List warnings;
    
    /**
     * A list of Strings of errors. Typically when the errors are set the status
     * will be set to failure or retry. 
     */
    private List errors;
    
    /**
     * Time to wait before retrying the request.
     */
    private int retryWait;
    
    /**
     * A map of additional parameters. These will be specific to your own code.
     */
    private Map metaData;
    
    //
    // Map keys for the toMap and fromMap methods
    //
    private static final String ATT_STATUS = "status";
    private static final String ATT_REQUEST_ID = "requestID";
    private static final String ATT_WARNINGS = "warnings";
    private static final String ATT_ERRORS = "errors";
    private static final String ATT_RETRY_WAIT = "retryWait";
    private static final String ATT_METADATA = "metaData";

    //
    // Lifecycle
    //
  
    public RequestResult() {
    }
    
    public RequestResult(String status, String requestID, List warnings, List errors) {
        this.status = status;
        this.requestID = requestID;
        this.warnings = warnings;
        this.errors = errors;
    }

    public RequestResult(Map map) {
        fromMap(map);
    }

    //
    // Assimilate another RequestResult to overwrite non-null members
    //

    public void assimilate(RequestResult src) {
        
        if (src.requestID != null)
            this.requestID = src.requestID;

        if (src.warnings != null) {
            for (int i = 0; i < src.warnings.size(); i++) 
                addWarning((String)src.warnings.get(i));
        }

        if (src.errors != null) {
            for (int i = 0; i < src.errors.size(); i++) 
                addError((String)src.errors.get(i));
        }
        
        // copied after the errors, which would otherwise set it to failure
        if (src.status != null)
            this.status = src.status;
        
        this.retryWait = src.retryWait;
    }
    
    //
    // Getters and Setters
    //
    
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRequestID() {
        return requestID;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    public List getWarnings() {
        return warnings;
    }

    public void setWarnings(List warnings) {
        this.warnings = warnings;
    }
    
    public void addWarning(String message) {
        if( null == warnings ) {
            warnings = new ArrayList();
        }
        warnings.add(message);
    }
    
    public List getErrors() {
        return this.errors;
    }

    public void setErrors(List errors) {
        this.errors = errors;
    }
    
    public void addError(String message) {
        this.status = STATUS_FAILURE;
        if( null == errors ) {
            errors = new ArrayList();
        }
        errors.add(message);
    }

    public void addError(Throwable t) {
        addError(t.toString());
    }
    
    public int getRetryWait() {
        return retryWait;
    }

    public void setRetryWait(int retryWait) {
        this.retryWait = retryWait;
    }

    public Map getMetaData() {
        return metaData;
    }

    public void setMetaData(Map metaData) {
        this.metaData = metaData;
    }

    //
    // Status calculations
    //

    /**
     * Return true if the status indicates a successful or failed request. False
     * if the work is not started or still in progress.
     */
    public boolean isComplete() {
        
        return (STATUS_FAILURE.equals(status) ||
                STATUS_SUCCESS.equals(status) ||
                STATUS_WARNING.equals(status) ||
                STATUS_RETRY.equals(status));
    }
    
    /**
     * Return true if successful.
     */ 
    public boolean isSuccess() {
        return (STATUS_SUCCESS.equals(status) ||
                STATUS_WARNING.equals(status));
    }
    
    /**
     * Return true if the request failed.
     */
    public boolean isFailure() {
        return (STATUS_FAILURE.equals(status) ||
                STATUS_RETRY.equals(status));
    }
    
    /**
     * Return true if the request failed but should be retried.
     */
    public boolean isRetry() {
        return STATUS_RETRY.equals(status);
    }
    
    //
    // Serialization
    //

    /**
     * Populate this object from a Map. The keys correspond to the
     * member properties of this object.
     */
    public void fromMap(Map map) {

        status = (String)map.get(ATT_STATUS);
        requestID = (String)map.get(ATT_REQUEST_ID);
        warnings = (List)map.get(ATT_WARNINGS);
        errors = (List)map.get(ATT_ERRORS);
        retryWait = otoi(map.get(ATT_RETRY_WAIT));
        metaData = (Map)map.get(ATT_METADATA);
    }
    
    /**
     * Turn this object into a Map. The keys will correspond to the
     * member properties of this object.
     */
    public Map toMap() {

        Map map = new HashMap();

        map.put(ATT_STATUS, status);
        map.put(ATT_REQUEST_ID, requestID);
        map.put(ATT_WARNINGS, warnings);
        map.put(ATT_ERRORS, errors);
        if (retryWait > 0)
            map.put(ATT_RETRY_WAIT, new Integer(retryWait).toString());
        map.put(ATT_METADATA, metaData);

        return map;
    }

    //
    // Static Util
    //

    public static int getInt(Map map, String name) {

        int value = 0;

        if (map != null) {
            Object o = map.get(name);
            if (o != null) 
                value = otoi(o);
        }

        return value;
    }

    public static int otoi(Object o) {

        int val = 0;

        if (o != null) {
            if (o instanceof Integer) 
                val = ((Integer)o).intValue();
            else 
                val = atoi(o.toString());
        }
        return val;
    }

    public static int atoi(String text) {

        int i = 0;
        if (text != null && text.length() > 0) {
            try {
                // ignore anything after a period
                int dotIndex = text.indexOf('.');
                if (dotIndex > 0)
                    text = text.substring(0, dotIndex);
                i = Integer.parseInt(text);
            }
            catch (NumberFormatException e) {}
        }
        return i;
    }

}
