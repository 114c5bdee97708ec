package branobex.integration;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import standin.IdentityIQServer;

/**
 * Starts, once for all tests, the IdentityIQ stand-in at the configured URL and the web
 * application from its real web.xml in an embedded Jetty on a free port.
 */
public class TestServers {

    static String _base;

    public static synchronized String start() throws Exception {
        if (_base == null) {
            IdentityIQServer.start(8080, Path.of(IdentityIQServer.DATA_FILE));
            Server jetty = new Server(0);
            WebAppContext webapp = new WebAppContext();
            webapp.setDescriptor("src/main/webapp/WEB-INF/web.xml");
            webapp.setResourceBase("src/main/webapp");
            webapp.setContextPath("/");
            webapp.setParentLoaderPriority(true);
            jetty.setHandler(webapp);
            jetty.start();
            _base = "http://localhost:" + ((ServerConnector)jetty.getConnectors()[0]).getLocalPort();
        }
        return _base;
    }

    /**
     * An HttpClient that logs in as the stand-in's administrator.
     */
    public static HttpClient admin() {
        HttpClient client = new HttpClient();
        client.setAuthentication("spadmin", "admin");
        return client;
    }

    public interface Program {
        void run() throws Exception;
    }

    /**
     * What a program prints to standard output.
     */
    public static String output(Program program) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            program.run();
        }
        finally {
            System.setOut(out);
        }
        return bytes.toString("UTF-8");
    }
}
