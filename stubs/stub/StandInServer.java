package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's outside servers, for tests and the example; not the real ad network.
 *
 * Ad server (TCP, port 7701): RequestUtil's framing. A request is 4 bytes total length, 1 version, 2 type,
 * 4 random, 2 content length, UTF-8 JSON; the answer echoes version, type and random, then 2 bytes return
 * code, 2 content length and the JSON. Types: 101 registration (a new uid), 102 get ads, or verify one ad
 * when the request has adIds, 103 action report; each request is kept in {@link #requests} and printed.
 *
 * Download server (HTTP, port 7780): GET /files/NAME sends data/files/NAME, a "range: bytes=a-b" header is
 * answered 206 with that part, a range past the end 416 (or each range {@link #rangeFailStatus} when set).
 *
 * Everything comes from the data file (settings and ads; an ad with "withdrawn": true is taken back) and the
 * files beside it.
 */
public class StandInServer {
	public static final int AD_PORT = 7701;
	public static final int DOWNLOAD_PORT = 7780;

	/** The data file of settings and ads; a test may point it at another. */
	public volatile File dataFile;
	private final AtomicInteger mNextUid = new AtomicInteger(10001);
	/** Each request received, as sent, with its "type" added. */
	public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());
	/** Pause between 4 KB chunks of a download, to make it slow. */
	public volatile int throttleMillis;
	/** When set, each range request is answered with this status, as a failing server. */
	public volatile int rangeFailStatus;
	private ServerSocket mAdSocket;
	private HttpServer mHttpServer;

	public StandInServer(File dataFile) {
		this.dataFile = dataFile;
	}

	public StandInServer start() throws IOException {
		mAdSocket = new ServerSocket();
		mAdSocket.setReuseAddress(true);
		mAdSocket.bind(new InetSocketAddress("127.0.0.1", AD_PORT));
		Thread acceptor = new Thread(() -> {
			while (!mAdSocket.isClosed()) {
				try {
					Socket socket = mAdSocket.accept();
					new Thread(() -> answer(socket)).start();
				} catch (IOException e) {
					// closed
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		mHttpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", DOWNLOAD_PORT), 0);
		mHttpServer.createContext("/files/", this::sendFile);
		mHttpServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		mHttpServer.start();
		return this;
	}

	public void stop() throws IOException {
		mAdSocket.close();
		mHttpServer.stop(0);
	}

	private void answer(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] head = new byte[13];
			in.readFully(head);
			byte[] content = new byte[((head[11] & 0xFF) << 8) | (head[12] & 0xFF)];
			in.readFully(content);
			int type = ((head[5] & 0xFF) << 8) | (head[6] & 0xFF);
			JSONObject request = new JSONObject(new String(content, StandardCharsets.UTF_8));
			JSONObject response = reply(type, request);
			requests.add(request.put("type", type));
			System.out.println("stand-in ad server: type " + type + " " + request + " -> " + response);
			byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
			int total = 15 + body.length;
			byte[] out = new byte[total];
			out[0] = (byte) (total >>> 24);
			out[1] = (byte) (total >>> 16);
			out[2] = (byte) (total >>> 8);
			out[3] = (byte) total;
			System.arraycopy(head, 4, out, 4, 7);
			out[13] = (byte) (body.length >>> 8);
			out[14] = (byte) body.length;
			System.arraycopy(body, 0, out, 15, body.length);
			s.getOutputStream().write(out);
			s.getOutputStream().flush();
		} catch (Exception e) {
			System.out.println("stand-in ad server: " + e);
		}
	}

	private JSONObject reply(int type, JSONObject request) throws Exception {
		JSONObject response = new JSONObject();
		if (type == 101) {
			return response.put("res_code", 0).put("uid", mNextUid.getAndIncrement());
		}
		if (type == 103) {
			return response.put("res_code", 0);
		}
		if (type != 102) {
			return response.put("res_code", 4);
		}
		JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		JSONObject settings = data.getJSONObject("settings");
		for (java.util.Iterator<String> keys = settings.keys(); keys.hasNext();) {
			String key = keys.next();
			response.put(key, settings.get(key));
		}
		JSONArray apps = new JSONArray();
		StringBuilder withdrawn = new StringBuilder();
		JSONArray all = data.getJSONArray("apps");
		for (int i = 0; i < all.length(); i++) {
			JSONObject app = new JSONObject(all.getJSONObject(i).toString());
			if (app.optBoolean("withdrawn")) {
				withdrawn.append(withdrawn.length() > 0 ? "," : "").append(app.getInt("appId"));
				continue;
			}
			File apk = new File(dataFile.getParentFile(), "files/" + app.optString("apkFileId"));
			apps.put(app.put("filesize", (int) apk.length()));
		}
		response.put("apps", apps).put("raids", withdrawn.toString());
		String adIds = request.optString("adIds");
		if (adIds.isEmpty()) {
			return response.put("res_code", apps.length() > 0 ? 0 : 1);
		}
		if (("," + withdrawn + ",").contains("," + adIds + ",")) {
			return response.put("res_code", 3).put("caid", apps.length() > 0 ? apps.getJSONObject(0).getInt("appId") : 0);
		}
		return response.put("res_code", 0).put("dt", Integer.parseInt(adIds));
	}

	private void sendFile(HttpExchange exchange) throws IOException {
		File file = new File(dataFile.getParentFile(), "files/" + exchange.getRequestURI().getPath().substring("/files/".length()));
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		try (OutputStream out = exchange.getResponseBody(); RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			long start = 0;
			long end = raf.length() - 1;
			String range = exchange.getRequestHeaders().getFirst("range");
			int status = 200;
			if (range != null && rangeFailStatus > 0) {
				exchange.sendResponseHeaders(rangeFailStatus, -1);
				return;
			}
			if (range != null && range.startsWith("bytes=")) {
				String[] bounds = range.substring(6).split("-");
				start = Long.parseLong(bounds[0]);
				if (bounds.length > 1) {
					end = Math.min(end, Long.parseLong(bounds[1]));
				}
				if (start > end) {
					exchange.sendResponseHeaders(416, -1);
					return;
				}
				status = 206;
				exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + raf.length());
			}
			exchange.sendResponseHeaders(status, end - start + 1);
			raf.seek(start);
			byte[] buffer = new byte[4096];
			for (long left = end - start + 1; left > 0;) {
				int n = raf.read(buffer, 0, (int) Math.min(buffer.length, left));
				out.write(buffer, 0, n);
				left -= n;
				if (throttleMillis > 0) {
					out.flush();
					Thread.sleep(throttleMillis);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			// the client went away
		} finally {
			exchange.close();
		}
	}
}
