package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the mail service that MailManager posts to (https://api.mailgun.net/v3/<domain>/messages, which the
 * host's part sends here): a multipart form with from, to, subject and html (or text), sent with the domain's API
 * key as Basic credentials "api:<key>" (mail/domains.json: the domains and their keys). Each mail accepted is
 * kept ({"id","message"}); an unknown domain is 404, a wrong key 401, a mail without from, to, subject or
 * content 400.
 */
public class MailServer implements HttpHandler {

    private final JSONObject domains;
    private final List<Map<String, String>> mails = new CopyOnWriteArrayList<>();

    public MailServer(File root) {
        try {
            domains = new JSONObject(LocalServers.read(root, "mail/domains.json"));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("mail/domains.json", e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String[] path = exchange.getRequestURI().getPath().split("/"); // "", "v3", domain, "messages"
        JSONObject domain = path.length == 4 && path[3].equals("messages") && exchange.getRequestMethod().equals("POST")
                ? domains.optJSONObject(path[2]) : null;
        if (domain == null) {
            answer(exchange, 404, "Domain not found");
            return;
        }
        String credentials = "Basic " + Base64.getEncoder().encodeToString(("api:" + domain.optString("apiKey")).getBytes(StandardCharsets.UTF_8));
        if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, 401, "Forbidden");
            return;
        }
        Map<String, String> mail = form(exchange.getRequestHeaders().getFirst("Content-Type"), new String(body, StandardCharsets.UTF_8));
        for (String field : new String[] {"from", "to", "subject"}) {
            if (mail.get(field) == null || mail.get(field).isEmpty()) {
                answer(exchange, 400, "'" + field + "' parameter is missing");
                return;
            }
        }
        if (mail.get("html") == null && mail.get("text") == null) {
            answer(exchange, 400, "Need at least one of 'text' or 'html' parameters specified");
            return;
        }
        mail.put("domain", path[2]);
        mails.add(mail);
        try {
            LocalServers.send(exchange, 200, "application/json", new JSONObject().put("id", "<" + mails.size() + "@" + path[2] + ">")
                    .put("message", "Queued. Thank you.").toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The mails accepted, in order, each with its fields (domain, from, to, subject, html or text). */
    public List<Map<String, String>> mails() {
        return List.copyOf(mails);
    }

    /** The fields of a multipart/form-data body (or of a url-encoded one). */
    private static Map<String, String> form(String contentType, String body) {
        int boundaryAt = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (boundaryAt < 0) {
            return LocalServers.query(body);
        }
        Map<String, String> fields = new LinkedHashMap<>();
        String boundary = "--" + contentType.substring(boundaryAt + "boundary=".length()).replace("\"", "");
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int nameAt = part.indexOf("name=\"");
            int contentAt = part.indexOf("\r\n\r\n");
            if (nameAt >= 0 && contentAt >= 0) {
                String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
                String value = part.substring(contentAt + 4);
                fields.put(name, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
            }
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, int status, String message) throws IOException {
        try {
            LocalServers.send(exchange, status, "application/json", new JSONObject().put("message", message).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
