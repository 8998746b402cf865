/*
 * Stand-in for the outside services that Searcy Info reads and that can't be reached here: the news
 * feed (news.google.com), the weather feed (free.worldweatheronline.com) and the Places search and
 * details services (maps.googleapis.com). JDK only. It listens on 127.0.0.1, port 80 for http and
 * port 443 for https (the certificate of stubs/standin.p12, password "standin"), and answers by the
 * request's Host and parameters from the data folder given as its argument. Run it from the
 * project's root:
 *
 *     java stubs/server/StandIn.java stubs/data
 *
 * The data files are plain UTF-8 text, one record a line, fields separated by tabs, lines starting
 * with # skipped, and are read afresh for each request:
 *   news.txt     title, link. The feed lists the stories whose titles hold every word of q.
 *   weather.txt  location, element (current_condition or weather), then name=value fields that
 *                become that element's children. A location that has no line gets HTTP 404.
 *   places.txt   reference, name, lat, lng, types (comma-separated), phone, street number, route;
 *                any but the first two may be empty.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {
	static Path data;

	public static void main(String[] args) throws Exception {
		data = Path.of(args[0]);
		char[] password = "standin".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Path.of("stubs/standin.p12"))) {
			keys.load(in, password);
		}
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(managers.getKeyManagers(), null, null);
		InetAddress local = InetAddress.getByName("127.0.0.1");
		serve(new ServerSocket(80, 50, local));
		serve(tls.getServerSocketFactory().createServerSocket(443, 50, local));
		System.out.println("stand-in listening");
	}

	static void serve(ServerSocket server) {
		new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> answer(socket)).start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	static void answer(Socket socket) {
		try (socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String target = in.readLine().split(" ")[1];
			String host = "";
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
				if (line.regionMatches(true, 0, "Host:", 0, 5)) {
					host = line.substring(5).trim().replaceFirst(":\\d+$", "");
				}
			}
			int query = target.indexOf('?');
			Map<String, String> params = new HashMap<>();
			for (String pair : target.substring(query + 1).split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			String body = route(host + (query < 0 ? target : target.substring(0, query)), params);
			byte[] bytes = (body == null ? "Not found" : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8);
			OutputStream out = socket.getOutputStream();
			out.write(((body == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\nContent-Type: text/xml; charset=UTF-8\r\nContent-Length: "
					+ bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static String route(String address, Map<String, String> params) throws IOException {
		switch (address) {
			case "news.google.com/":
				return news(params.getOrDefault("q", ""));
			case "free.worldweatheronline.com/feed/weather.ashx":
				// Only q and num_of_days are read, and any key goes unchecked, while the weather
				// service refuses a request without a valid key.
				return weather(params.getOrDefault("q", ""), Integer.parseInt(params.getOrDefault("num_of_days", "5")));
			case "maps.googleapis.com/maps/api/place/search/xml":
				return search(params);
			case "maps.googleapis.com/maps/api/place/details/xml":
				return details(params.getOrDefault("reference", ""));
			default:
				return null;
		}
	}

	static String news(String query) throws IOException {
		StringBuilder xml = new StringBuilder("<rss version=\"2.0\"><channel><title>News</title>");
		for (String[] story : rows("news.txt")) {
			if (words(story[0]).containsAll(words(query))) {
				xml.append("<item>").append(element("title", story[0])).append(element("link", story[1])).append("</item>");
			}
		}
		return xml.append("</channel></rss>").toString();
	}

	static Set<String> words(String text) {
		Set<String> words = new HashSet<>(Arrays.asList(text.toLowerCase().split("[^\\p{L}\\p{N}]+")));
		words.remove("");
		return words;
	}

	static String weather(String location, int days) throws IOException {
		StringBuilder xml = new StringBuilder("<data>");
		boolean found = false;
		for (String[] row : rows("weather.txt")) {
			if (!row[0].equalsIgnoreCase(location) || row[1].equals("weather") && days-- <= 0) {
				continue;
			}
			found = true;
			xml.append('<').append(row[1]).append('>');
			for (int i = 2; i < row.length && !row[i].isEmpty(); i++) {
				String[] field = row[i].split("=", 2);
				xml.append(element(field[0], field[1]));
			}
			xml.append("</").append(row[1]).append('>');
		}
		return found ? xml.append("</data>").toString() : null;
	}

	static String search(Map<String, String> params) throws IOException {
		// A missing location or radius throws here, so the connection closes with no reply, while
		// the Places service answers INVALID_REQUEST.
		String[] center = params.get("location").split(",");
		double radius = Double.parseDouble(params.get("radius"));
		List<String> types = params.containsKey("types") ? Arrays.asList(params.get("types").split("\\|")) : null;
		String name = params.getOrDefault("name", "").toLowerCase();
		// The status is OK even when no place matches, while the Places service answers
		// ZERO_RESULTS, and any key goes unchecked where the service needs a valid one.
		StringBuilder xml = new StringBuilder("<PlaceSearchResponse><status>OK</status>");
		for (String[] place : rows("places.txt")) {
			// Every match is listed in file order with no cap, while the Places service ranks its
			// results and gives at most 20 a page.
			if (place[2].isEmpty() || place[3].isEmpty()
					|| metres(center[0], center[1], place[2], place[3]) > radius
					|| types != null && Collections.disjoint(types, Arrays.asList(place[4].split(",")))
					|| !place[1].toLowerCase().contains(name)) {
				continue;
			}
			// Each result carries only a name and a reference, while the service's results also
			// give vicinity, types and geometry.
			xml.append("<result>").append(element("name", place[1])).append(element("reference", place[0])).append("</result>");
		}
		return xml.append("</PlaceSearchResponse>").toString();
	}

	/** Great-circle distance in metres between two points given in degrees. */
	static double metres(String lat1, String lng1, String lat2, String lng2) {
		double phi1 = Math.toRadians(Double.parseDouble(lat1)), phi2 = Math.toRadians(Double.parseDouble(lat2));
		double dLambda = Math.toRadians(Double.parseDouble(lng2) - Double.parseDouble(lng1));
		double h = Math.pow(Math.sin((phi2 - phi1) / 2), 2) + Math.cos(phi1) * Math.cos(phi2) * Math.pow(Math.sin(dLambda / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	static String details(String reference) throws IOException {
		StringBuilder xml = new StringBuilder("<PlaceDetailsResponse>");
		for (String[] place : rows("places.txt")) {
			if (!place[0].equals(reference)) {
				continue;
			}
			xml.append("<status>OK</status><result>").append(element("name", place[1]));
			if (!place[5].isEmpty()) {
				xml.append(element("formatted_phone_number", place[5]));
			}
			if (!place[6].isEmpty()) {
				xml.append("<address_component>").append(element("long_name", place[6])).append(element("type", "street_number")).append("</address_component>");
			}
			if (!place[7].isEmpty()) {
				xml.append("<address_component>").append(element("long_name", place[7])).append(element("type", "route")).append("</address_component>");
			}
			if (!place[2].isEmpty() && !place[3].isEmpty()) {
				xml.append("<geometry><location>").append(element("lat", place[2])).append(element("lng", place[3])).append("</location></geometry>");
			}
			return xml.append("</result></PlaceDetailsResponse>").toString();
		}
		return xml.append("<status>NOT_FOUND</status></PlaceDetailsResponse>").toString();
	}

	static List<String[]> rows(String file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(data.resolve(file), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				String[] fields = line.split("\t", -1);
				String[] row = Arrays.copyOf(fields, Math.max(8, fields.length));
				Arrays.setAll(row, i -> row[i] == null ? "" : row[i]);
				rows.add(row);
			}
		}
		return rows;
	}

	static String element(String name, String text) {
		return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
	}
}
