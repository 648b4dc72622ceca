// Stand-in for the app's backend server, which can't be had here: a small loopback HTTP server that
// answers each path BaseDataService posts to, computed from the posted fields and an in-memory store
// (loaded from the data files in stubs/backend/data, or made by a test). Uploaded files are kept and
// served back under /upload/, the address that Define.BASE_IMG_ADDR names.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class Backend {

    /** One path's answer, computed from the request and the store: JSON, or a String for a web page. */
    public interface Api {
        Object answer(Request r) throws Exception;
    }

    /** The posted form fields; a file part's value is the name it is served under. */
    public static class Request {
        public final Map<String, String> form = new HashMap<>();

        public String get(String name) {
            String v = form.get(name);
            return v == null ? "" : v;
        }

        public int num(String name, int empty) {
            String v = get(name);
            return v.isEmpty() ? empty : Integer.parseInt(v);
        }
    }

    public final Store store;
    private final Map<String, Api> apis = new HashMap<>();
    private final File uploads;
    private final HttpServer server;

    private Backend(int port, Store store) throws IOException {
        this.store = store;
        uploads = Files.createTempDirectory("backend-upload").toFile();
        AccountApi.register(this);
        NewsApi.register(this);
        DiscloseApi.register(this);
        BenefitApi.register(this);
        ClassApi.register(this);
        WalletApi.register(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts on the port (0 for a free one) with the given store. */
    public static Backend start(int port, Store store) throws IOException {
        return new Backend(port, store);
    }

    /** The address BaseDataService's Define.BASEURL points at, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** An answer holding only the code. */
    static JSONObject code(int code) throws org.json.JSONException {
        return new JSONObject().put("code", code);
    }

    /** Registers the answer of one path, as BaseDataService writes it without the "?". */
    void on(String path, Api api) {
        apis.put(path, api);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        byte[] body = readAll(ex.getRequestBody());
        int status = 200;
        byte[] out;
        try {
            if (path.startsWith("upload/")) {
                File f = new File(uploads, new File(path.substring(7)).getName());
                if (f.isFile()) {
                    out = Files.readAllBytes(f.toPath());
                } else {
                    status = 404;
                    out = new byte[0];
                }
            } else {
                Api api = apis.get(path);
                if (api == null) {
                    status = 404;
                    out = ("no such path: " + path).getBytes("UTF-8");
                } else {
                    Request r = new Request();
                    String type = ex.getRequestHeaders().getFirst("Content-Type");
                    if (type != null && type.startsWith("multipart/form-data")) {
                        readMultipart(body, type.substring(type.indexOf("boundary=") + 9), r);
                    } else {
                        readForm(new String(body, "UTF-8"), r);
                    }
                    if (ex.getRequestURI().getRawQuery() != null) {
                        readForm(ex.getRequestURI().getRawQuery(), r);
                    }
                    Object answer;
                    synchronized (store) {
                        answer = api.answer(r);
                    }
                    ex.getResponseHeaders().set("Content-Type", answer instanceof String
                            ? "text/html; charset=UTF-8" : "application/json; charset=UTF-8");
                    out = answer.toString().getBytes("UTF-8");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = String.valueOf(e).getBytes("UTF-8");
        }
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static void readForm(String s, Request r) throws IOException {
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                r.form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** Splits a multipart body into its parts; a file part is stored and its field names it. */
    private void readMultipart(byte[] body, String boundary, Request r) throws IOException {
        byte[] delim = ("--" + boundary).getBytes("ISO-8859-1");
        int start = indexOf(body, delim, 0);
        while (start >= 0) {
            int headStart = start + delim.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), headStart);
            int next = indexOf(body, delim, headStart);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, headStart, headEnd - headStart, "UTF-8");
            int dataStart = headEnd + 4;
            int dataEnd = next - 2;
            String name = attribute(head, "name");
            String fileName = attribute(head, "filename");
            if (fileName != null) {
                String stored = System.nanoTime() + "_" + new File(fileName).getName();
                FileOutputStream fo = new FileOutputStream(new File(uploads, stored));
                fo.write(body, dataStart, dataEnd - dataStart);
                fo.close();
                r.form.put(name, stored);
            } else if (name != null) {
                r.form.put(name, new String(body, dataStart, dataEnd - dataStart, "UTF-8"));
            }
            start = next;
        }
    }

    private static String attribute(String head, String key) {
        int i = head.indexOf(" " + key + "=\"");
        if (i < 0) {
            i = head.indexOf(";" + key + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int from = i + key.length() + 3;
        return head.substring(from, head.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }

    /** Runs on its own: [port] [data folder], by default 8080 and stubs/backend/data. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/backend/data");
        Backend b = start(port, Store.load(data));
        System.out.println("backend stand-in on " + b.url());
    }
}
