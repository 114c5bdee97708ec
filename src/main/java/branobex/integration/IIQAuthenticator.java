package branobex.integration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Accepts the credentials that the IdentityIQ server accepts, asking it through IIQClient.
 */
public class IIQAuthenticator implements Authenticator {

    private static Log log = LogFactory.getLog(IIQAuthenticator.class);

    public boolean authenticate(String username, String password) throws Exception {
        try {
            // authenticate() throws for any reply other than 200
            new IIQClient(username, password).authenticate();
            return true;
        }
        catch (Exception e) {
            log.warn("Authentication refused for " + username + ": " + e.getMessage());
            return false;
        }
    }
}
