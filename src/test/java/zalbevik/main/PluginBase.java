package zalbevik.main;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

/** The plugins' web services: a local stand-in on 127.0.0.1 that answers by path, 404 otherwise. */
public abstract class PluginBase extends EditorBase {
	protected HttpServer server;
	protected String base;
	/** path -> reply body; a body starting with "access_token=" is sent form-encoded. */
	protected final Map<String, String> replies = new HashMap<String, String>();
	/** Each request as "METHOD path?query body". */
	protected final List<String> requests = new CopyOnWriteArrayList<String>();

	@Before
	public void startStandIn() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String q = ex.getRequestURI().getRawQuery();
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath()
					+ (q == null ? "" : "?" + q) + " " + new String(ex.getRequestBody().readAllBytes()));
			String body = replies.get(ex.getRequestURI().getPath());
			byte[] b = (body == null ? "" : body).getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", body != null && body.startsWith("access_token=")
					? "application/x-www-form-urlencoded" : "application/json");
			ex.sendResponseHeaders(body == null ? 404 : 200, b.length == 0 ? -1 : b.length);
			try (OutputStream o = ex.getResponseBody()) { o.write(b); }
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopStandIn() {
		server.stop(0);
	}

	/** The plugin JSON (single quotes, BASE for the stand-in) as the editor reads it. */
	protected JSONObject json(String s) throws Exception {
		return new JSONObject(s.replace("BASE", base));
	}

	/** The editor started with the given plugin file in the SD plugin folder. */
	protected NoteEdit editorWithPlugin(String s) throws Exception {
		new File(EdgeConstants.PLUGIN_DIRECTORY).mkdirs();
		try (FileWriter w = new FileWriter(EdgeConstants.PLUGIN_DIRECTORY + "p.json")) {
			w.write(json(s).toString());
		}
		return start(NoteEdit.class, null);
	}

	protected static Map<String, String> in(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}
}
