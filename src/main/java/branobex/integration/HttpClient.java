package branobex.integration;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A small HTTP client on HttpURLConnection for the JSON web services. It keeps the body of the
 * last reply, error replies included. A connection failure is thrown to the caller.
 */
public class HttpClient {

    String _authorization;
    String _body;
    boolean _trace;

    /**
     * Sends HTTP Basic credentials with every later request.
     */
    public void setAuthentication(String username, String password) {
        String pair = username + ":" + password;
        _authorization = "Basic " +
            java.util.Base64.getEncoder().encodeToString(pair.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public void setTrace(boolean b) {
        _trace = b;
    }

    public String getBody() {
        return _body;
    }

    public int get(String url) throws Exception {
        return send("GET", url, null);
    }

    /**
     * Posts the body as JSON in UTF-8.
     */
    public int post(String url, String body) throws Exception {
        return send("POST", url, body);
    }

    private int send(String method, String url, String body) throws Exception {
        _body = null;
        if (_trace)
            System.out.println(method + " " + url);

        HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
        con.setRequestMethod(method);
        if (_authorization != null)
            con.setRequestProperty("Authorization", _authorization);
        if (body != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = con.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }

        int status = con.getResponseCode();
        InputStream in = (status >= 400) ? con.getErrorStream() : con.getInputStream();
        if (in != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            in.close();
            _body = bytes.toString("UTF-8");
        }
        if (_trace)
            System.out.println("Status: " + status);
        return status;
    }
}
