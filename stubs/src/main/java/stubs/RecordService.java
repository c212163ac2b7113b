// Stand-in for the remote record service: an HTTPS server on localhost that keeps the records it
// receives per form in memory, gives each an increasing ID and prints each stored record.
// - POST /publishapi/v2/{owner}/{app}/form/{form}?privatelink=K with {"data":[...]}
// - POST /publishapi/v2/{owner}/{app}/bulkwrite with {form:{"data":[...],"private_key":K},...},
//   at most 30 forms and 200 records a form.
// A batch with no key, an empty one or one over those limits is refused whole: HTTP 400 with
// {"code":3001,"error":"..."}. On the form call, a record with an object or array value is refused
// alone, {"code":3002,"error":"..."} in its result. Any method but POST gets 405 with no body.
// Its keystore target/recordservice.p12 (password changeit, CN and SAN localhost) is made with the
// JDK's keytool when missing.
// Usage: RecordService [port], 8443 by default.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zoho.apt.connect.Connector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordService {

    public static final String KEYSTORE = "target/recordservice.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final int MAX_FORMS = 30;
    private static final int MAX_RECORDS = 200;

    private final Map<String, List<JSONObject>> records = new HashMap<>();
    private long nextId = 1;

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Record service on https://localhost:" + server.getAddress().getPort() + "/");
    }

    /** Starts the service on the port of localhost, 0 for a free one. */
    public static HttpsServer start(int port) throws Exception {
        File keystore = new File(KEYSTORE);
        if (!keystore.exists()) {
            keystore.getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                    "-genkeypair", "-alias", "recordservice", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + keystore);
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        RecordService service = new RecordService();
        server.createContext("/publishapi/v2/", service::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        int status = 200;
        JSONObject answer;
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            JSONObject body = new JSONObject(Connector.readFromStream(exchange.getRequestBody()).toString());
            // path: "", publishapi, v2, owner, app, then form/{form} or bulkwrite
            if (path.length == 7 && path[5].equals("form")) {
                answer = addRecords(path[6], query(exchange.getRequestURI().getRawQuery()).get("privatelink"), body);
            } else if (path.length == 6 && path[5].equals("bulkwrite")) {
                answer = bulkWrite(body);
            } else {
                throw new IllegalArgumentException("No such call: " + exchange.getRequestURI().getPath());
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = new JSONObject().put("code", 3001).put("error", String.valueOf(e.getMessage()));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject addRecords(String form, String key, JSONObject body) {
        JSONArray data = checked(form, key, body.optJSONArray("data"));
        JSONArray result = new JSONArray();
        for (int i = 0; i < data.length(); i++) {
            JSONObject record = data.getJSONObject(i);
            if (record.keySet().stream().anyMatch(field -> record.get(field) instanceof JSONObject || record.get(field) instanceof JSONArray)) {
                result.put(new JSONObject().put("code", 3002).put("error", "A field value must be a single value"));
                continue;
            }
            String id = store(form, new JSONArray().put(record)).get(0);
            result.put(new JSONObject().put("code", 3000).put("data", new JSONObject().put("ID", id)).put("message", "Data Added Successfully"));
        }
        return new JSONObject().put("code", 3000).put("result", result);
    }

    private JSONObject bulkWrite(JSONObject body) {
        if (body.isEmpty() || body.length() > MAX_FORMS) {
            throw new IllegalArgumentException("A batch holds 1 to " + MAX_FORMS + " forms");
        }
        for (String form : body.keySet()) {
            JSONObject batch = body.getJSONObject(form);
            checked(form, batch.optString("private_key", null), batch.optJSONArray("data"));
        }
        JSONObject data = new JSONObject();
        for (String form : body.keySet()) {
            JSONArray result = new JSONArray();
            for (String id : store(form, body.getJSONObject(form).getJSONArray("data"))) {
                result.put(new JSONObject().put("code", 3000).put("ID", id));
            }
            data.put(form, result);
        }
        return new JSONObject().put("data", data);
    }

    private static JSONArray checked(String form, String key, JSONArray data) {
        // Any private key that is not empty passes this check, and the owner and app parts of the
        // path are never read, so records are kept by form name alone. The real service accepts
        // only the form's own private key.
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("No private key for form " + form);
        }
        if (data == null || data.isEmpty() || data.length() > MAX_RECORDS) {
            throw new IllegalArgumentException("A batch of form " + form + " holds 1 to " + MAX_RECORDS + " records");
        }
        return data;
    }

    private List<String> store(String form, JSONArray data) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            String id = String.valueOf(nextId++);
            records.computeIfAbsent(form, f -> new ArrayList<>()).add(data.getJSONObject(i));
            System.out.println("stored " + form + " ID " + id + ": " + data.getJSONObject(i));
            ids.add(id);
        }
        return ids;
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        return params;
    }
}
