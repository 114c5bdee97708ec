// Stand-in for the OIM client API's tcUtilityFactory. It logs in to nothing: every operations
// interface it hands out is the one in-memory OIM of this JVM (standin.InMemoryOIM), whose data
// file lies in the XL.HomeDir folder of the environment. Not the vendor's class.
package Thor.API;

import java.util.Properties;

import com.thortech.xl.crypto.tcSignatureMessage;

import standin.InMemoryOIM;

public class tcUtilityFactory {

    InMemoryOIM _oim;

    public tcUtilityFactory(Properties env, String userName, String password) throws Exception {
        if (userName == null || password == null)
            throw new Exception("Missing user name or password");
        _oim = InMemoryOIM.get(env.getProperty("XL.HomeDir"));
    }

    public tcUtilityFactory(Properties env, tcSignatureMessage signature) throws Exception {
        if (signature == null)
            throw new Exception("Missing signature");
        _oim = InMemoryOIM.get(env.getProperty("XL.HomeDir"));
    }

    public boolean isAlive() {
        return _oim != null;
    }

    /**
     * @param name the class name of one of the operations interfaces
     */
    public Object getUtility(String name) throws Exception {
        if (_oim == null)
            throw new Exception("Factory closed");
        Class c = Class.forName(name);
        if (!c.isInstance(_oim))
            throw new Exception("Unknown utility: " + name);
        return _oim;
    }

    public void close() {
        _oim = null;
    }
}
