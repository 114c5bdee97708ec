package branobex.integration;

/**
 * Checks the credentials of a request to the integration servlets. The servlet names the
 * implementing class in its "authenticator" init parameter.
 */
public interface Authenticator {

    /**
     * @return true when the credentials are good, false when they are refused.
     */
    public boolean authenticate(String username, String password) throws Exception;
}
