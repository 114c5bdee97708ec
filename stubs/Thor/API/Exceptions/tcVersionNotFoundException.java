// Stand-in for the OIM client API's exception for a form without a version. Not the vendor's class.
package Thor.API.Exceptions;

public class tcVersionNotFoundException extends Exception {
    public tcVersionNotFoundException(String message) {
        super(message);
    }
}
