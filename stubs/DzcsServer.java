// Stand-in for the document conversion server, which is not to be had here: it serves page images from a folder.
// Start: java stubs/DzcsServer.java PORT DOCS_FOLDER (it listens on 127.0.0.1 only). It keeps no state between requests.
// A document is DOCS_FOLDER/filePath/fileName: a folder of page images (pages in name order), or a CAD drawing
// whose subfolders are its layers, each holding page images under the same names.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.imageio.ImageIO;

public class DzcsServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("DzcsServer stand-in on http://127.0.0.1:" + server.getAddress().getPort());
	}

	public static HttpServer start(int port, File docs) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				if (exchange.getRequestURI().getPath().contains("downloadProxy")) {
					download(exchange, docs);
				} else {
					convert(exchange, docs);
				}
			} catch (Exception e) {
				send(exchange, 500, "text/plain", String.valueOf(e));
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	// The form that HISParamparse.makeConvertUrl writes, values as sent, cadLayer repeated.
	private static void convert(HttpExchange exchange, File docs) throws IOException {
		Map<String, String> form = new HashMap<>();
		List<String> chosen = new ArrayList<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length < 2) continue;
			if (nameValue[0].equals("cadLayer")) chosen.add(nameValue[1]);
			else form.put(nameValue[0], nameValue[1]);
		}
		String name = form.get("filePath") + "/" + form.get("fileName");
		File doc = new File(docs, name);
		List<String> layers = layers(doc);
		String status = "0", msg = "";
		TreeSet<String> pages = new TreeSet<>();
		if (!doc.isDirectory()) {
			status = "2";
			msg = "No such document: " + name;
		}
		for (String layer : layers.isEmpty() ? List.of("") : layers) {
			for (File file : files(new File(doc, layer))) {
				if (read(file) != null) {
					pages.add(file.getName());
				} else {
					status = "3";
					msg = "Not an image: " + file.getName();
				}
			}
		}
		StringBuilder xml = new StringBuilder("<response><status msg=\"").append(escape(msg)).append("\">")
				.append(status).append("</status><connectLocation>")
				.append(escape(name + "|" + String.join(",", chosen.isEmpty() ? layers : chosen) + "|"))
				.append("</connectLocation><total>").append(pages.size()).append("</total>");
		for (String layer : layers) xml.append("<LayerName>").append(escape(layer)).append("</LayerName>");
		for (String page : pages) xml.append("<resource>").append(escape(page)).append("</resource>");
		send(exchange, 200, "text/xml", xml.append("</response>").toString());
	}

	// inlineId is connectLocation plus resource: "document|layer,layer|page".
	private static void download(HttpExchange exchange, File docs) throws IOException {
		String inlineId = "";
		for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
			if (pair.startsWith("inlineId=")) inlineId = URLDecoder.decode(pair.substring(9), StandardCharsets.UTF_8);
		}
		String[] parts = inlineId.split("\\|", 3);
		File doc = new File(docs, parts[0]);
		if (parts.length < 3 || !doc.isDirectory()) {
			send(exchange, 404, "text/plain", "No such document: " + parts[0]);
			return;
		}
		List<String> layers = layers(doc).isEmpty() ? List.of("") : Arrays.asList(parts[1].split(","));
		List<BufferedImage> images = new ArrayList<>();
		for (String layer : layers) {
			BufferedImage image = read(new File(new File(doc, layer), parts[2]));
			if (image != null) images.add(image);
		}
		if (images.isEmpty()) {
			send(exchange, 200, "text/xml", "<response><status msg=\"" + escape("No such page: " + parts[2])
					+ "\">2</status></response>");
			return;
		}
		int width = 0, height = 0;
		for (BufferedImage image : images) {
			width = Math.max(width, image.getWidth());
			height = Math.max(height, image.getHeight());
		}
		BufferedImage page = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, width, height);
		for (BufferedImage image : images) g.drawImage(image, 0, 0, null);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(page, "jpg", jpeg);
		exchange.getResponseHeaders().set("Image-Size", width + "," + height);
		send(exchange, 200, "image/jpeg", jpeg.toByteArray());
	}

	private static List<String> layers(File doc) {
		List<String> layers = new ArrayList<>();
		File[] children = doc.listFiles(File::isDirectory);
		if (children != null) for (File child : children) layers.add(child.getName());
		layers.sort(null);
		return layers;
	}

	private static List<File> files(File dir) {
		File[] files = dir.listFiles(File::isFile);
		List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
		list.sort(null);
		return list;
	}

	private static BufferedImage read(File file) {
		try {
			return file.isFile() ? ImageIO.read(file) : null;
		} catch (IOException e) {
			return null;
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
		send(exchange, code, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
	}
}
