/*
 * Serves every request through handle, which first reads query and body parameters (URL-encoded,
 * or multipart with file parts kept apart), then locks the shared map from Api.root() and picks
 * the API, image or payment handler by the prefix of the Host header. All state lives in that one
 * map: the seed data, the recorded receipts, signatures and sales, and the running server under
 * the key "server". Every public accessor and handler locks that map, and the accessors return
 * copies of records rather than the stored maps. reset reloads the seed data but puts the "server"
 * entry back, so a later start still sees the server as running and does not bind port 443 again.
 * A card payment goes from the index.php form to pay.php, which records the sale through
 * Api.recordSale and redirects with a 302 to result.php.
 */
package com.evvobex.stubs;

import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Local replacement of the merchant's servers, for tests and the start command: one HTTPS server on
 * port 443 of the address the hosts file gives api.pay-portal.example, serving
 * <ul>
 * <li>api.pay-portal.example: the API calls the app makes (see {@link Api}), each answered HTTP 200
 * with {"response_code", "message", "data"};</li>
 * <li>files.pay-portal.example: product images at /&lt;merchant_id&gt;/&lt;prod_image&gt;, solid PNGs;</li>
 * <li>payment.pay-portal.example: the hosted payment page index.php?identifier_id=..., whose form
 * posts to pay.php and is redirected to result.php?result=&amp;name=&amp;transaction_id=&amp;last_four_digits=.</li>
 * </ul>
 * The TLS key is target/stubs.p12 (made by the build), which the test JVM also trusts. The state
 * starts from stubs/data/seed.json and stays in memory.
 */
public class ApiServer {

	private static final String HOST = "api.pay-portal.example";
	private static final String KEY_STORE = "target/stubs.p12";
	private static final char[] PASSWORD = "changeit".toCharArray();

	/** Starts the server unless it already runs in this JVM (also when started from another sandbox). */
	public static synchronized void start() {
		Map<String, Object> root = Api.root();
		synchronized (root) {
			if (root.containsKey("server")) {
				return;
			}
			try {
				KeyStore keys = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(KEY_STORE)) {
					keys.load(in, PASSWORD);
				}
				KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
				keyManagers.init(keys, PASSWORD);
				SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
				tls.init(keyManagers.getKeyManagers(), null, null);

				HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 443), 0);
				server.setHttpsConfigurator(new HttpsConfigurator(tls));
				server.createContext("/", ApiServer::handle);
				server.setExecutor(Executors.newCachedThreadPool(task -> {
					Thread thread = new Thread(task, "ApiServer");
					thread.setDaemon(true);
					return thread;
				}));
				server.start();
				root.put("server", server);
			} catch (Exception e) {
				throw new IllegalStateException("The API replacement could not start on " + HOST + ":443", e);
			}
		}
	}

	/** Puts the seed data back: everything recorded since is dropped. */
	public static void reset() {
		Map<String, Object> root = Api.root();
		synchronized (root) {
			Object server = root.get("server");
			Api.load(root);
			if (server != null) {
				root.put("server", server);
			}
		}
	}

	/** Changes a merchant's stored record (its fields, products, admins), as the merchant would on the server. */
	public static void changeMerchant(String merchantId, java.util.function.Consumer<Map<String, Object>> change) {
		Map<String, Object> root = Api.root();
		synchronized (root) {
			change.accept(Api.map(Api.map(root, "merchants"), merchantId));
		}
	}

	/** Receipts sent through receiptController.php: merchant_id, dest, send_to, transaction_id, cart_id, time. */
	public static List<Map<String, Object>> receipts() {
		Map<String, Object> root = Api.root();
		synchronized (root) {
			return copies(Api.list(root, "receipts"));
		}
	}

	/** Signature images uploaded through uploadSignature.php, by transaction id. */
	@SuppressWarnings("unchecked")
	public static Map<String, byte[]> signatures() {
		Map<String, Object> root = Api.root();
		synchronized (root) {
			return new LinkedHashMap<String, byte[]>((Map<String, byte[]>) root.get("signatures"));
		}
	}

	/** The transactions of a merchant, oldest first, as stored (tx_date in epoch seconds). */
	public static List<Map<String, Object>> transactions(String merchantId) {
		return records(merchantId, "transactions");
	}

	/** The invoices of a merchant, as fetchInvoices.php sends them. */
	public static List<Map<String, Object>> invoices(String merchantId) {
		return records(merchantId, "invoices");
	}

	/** The contacts of a merchant (updateContact.php changes them, every sale adds one). */
	public static List<Map<String, Object>> contacts(String merchantId) {
		return records(merchantId, "contacts");
	}

	/** A pending or paid sale (identifier), with its amount, currency, description, status and cart_id. */
	public static Map<String, Object> identifier(String identifierId) {
		Map<String, Object> root = Api.root();
		synchronized (root) {
			Map<String, Object> identifier = Api.identifier(identifierId);
			return identifier == null ? null : new LinkedHashMap<String, Object>(identifier);
		}
	}

	/**
	 * Records a card-reader sale against the identifier of txParams (for the card-processing server in
	 * this JVM): the amount and currency are those stored with the identifier. Returns the new
	 * transaction_id, or null when the merchant id and key don't match or the identifier is unknown,
	 * belongs to another merchant or is no longer pending.
	 */
	public static String recordReaderSale(String merchantId, String apiKey, String identifierId, boolean approved,
			String pan, String nameOnCard, String cardExpiry) {
		Map<String, Object> root = Api.root();
		synchronized (root) {
			Map<String, Object> m = Api.map(Api.map(root, "merchants"), String.valueOf(merchantId));
			Map<String, Object> identifier = Api.identifier(identifierId);
			if (m == null || !m.get("api_key").equals(apiKey) || identifier == null
					|| !merchantId.equals(identifier.get("merchant_id")) || !"pending".equals(identifier.get("status"))) {
				return null;
			}
			return (String) Api.recordSale(identifier, approved, pan, nameOnCard, cardExpiry, "reader").get("transaction_id");
		}
	}

	private static List<Map<String, Object>> records(String merchantId, String kind) {
		Map<String, Object> root = Api.root();
		synchronized (root) {
			Map<String, Object> m = Api.map(Api.map(root, "merchants"), merchantId);
			return m == null ? new ArrayList<Map<String, Object>>() : copies(Api.list(m, kind));
		}
	}

	private static List<Map<String, Object>> copies(List<Map<String, Object>> records) {
		List<Map<String, Object>> copies = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> record : records) {
			copies.add(new LinkedHashMap<String, Object>(record));
		}
		return copies;
	}

	// ---------------------------------------------------------------------------------------------
	// HTTP

	private static void handle(HttpExchange exchange) throws IOException {
		String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		try {
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			Map<String, String> params = params(exchange, files);
			Map<String, Object> root = Api.root();
			synchronized (root) {
				if (host.startsWith("api.")) {
					api(exchange, path, params, files);
				} else if (host.startsWith("files.")) {
					image(exchange, path);
				} else if (host.startsWith("payment.")) {
					payment(exchange, host, path, params);
				} else {
					send(exchange, 404, "text/plain", "Unknown host " + host);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", "Server error: " + e);
		} finally {
			exchange.close();
		}
	}

	private static void api(HttpExchange exchange, String path, Map<String, String> p, Map<String, byte[]> files)
			throws Exception {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		Map<String, Object> data;
		try {
			switch (path) {
			case "/login.php": data = Api.login(p); break;
			case "/fetchMerchant.php": data = Api.fetchMerchant(p); break;
			case "/fetchMerchantAdmin.php": data = Api.fetchMerchantAdmin(p); break;
			case "/fetchCurrencyCodes.php": data = Api.fetchCurrencyCodes(p); break;
			case "/fetchProductMeta.php": data = Api.fetchProductMeta(p); break;
			case "/fetchProducts.php": data = Api.fetchProducts(p); break;
			case "/calculateCharge.php": data = Api.calculateCharge(p, false); break;
			case "/calculateCartCharge.php": data = Api.calculateCharge(p, true); break;
			case "/createTransactionIdentifier.php": data = Api.createTransactionIdentifier(p); break;
			case "/createCart.php": data = Api.createCart(p); break;
			case "/verifyTransaction.php": data = Api.verifyTransaction(p); break;
			case "/receiptController.php": data = Api.receiptController(p); break;
			case "/fetchTransactions.php": data = Api.fetchTransactions(p); break;
			case "/updateContact.php": data = Api.updateContact(p); break;
			case "/uploadSignature.php": data = Api.uploadSignature(p, files); break;
			case "/transactionReport.php": data = Api.transactionReport(p); break;
			case "/fetchInvoices.php": data = Api.fetchInvoices(p); break;
			default:
				send(exchange, 404, "text/plain", "No such API: " + path);
				return;
			}
			reply.put("response_code", Api.OK);
			reply.put("message", "OK");
		} catch (Api.Refused refused) {
			reply.put("response_code", refused.code);
			reply.put("message", refused.getMessage());
			data = new LinkedHashMap<String, Object>();
		}
		reply.put("data", data);
		System.out.println("ApiServer: " + exchange.getRequestMethod() + " " + path + " -> " + reply.get("response_code")
				+ " " + reply.get("message"));
		send(exchange, 200, "application/json; charset=utf-8", new GsonBuilder().disableHtmlEscaping().create().toJson(reply));
	}

	/** files host: /<merchant_id>/<prod_image> of one of that merchant's products, as a solid PNG. */
	private static void image(HttpExchange exchange, String path) throws IOException {
		String[] parts = path.split("/");
		Map<String, Object> m = parts.length == 3 ? Api.map(Api.map(Api.root(), "merchants"), parts[1]) : null;
		if (m != null) {
			for (Map<String, Object> product : Api.list(m, "products")) {
				if (parts[2].equals(product.get("prod_image"))) {
					byte[] png = solidPng(0x404040 | parts[2].hashCode() & 0xbfbfbf, 96);
					exchange.getResponseHeaders().set("Content-Type", "image/png");
					exchange.sendResponseHeaders(200, png.length);
					exchange.getResponseBody().write(png);
					return;
				}
			}
		}
		send(exchange, 404, "text/plain", "No such image: " + path);
	}

	/** payment host: the form (index.php), its submission (pay.php) and the result page (result.php). */
	private static void payment(HttpExchange exchange, String host, String path, Map<String, String> p) throws IOException {
		Map<String, Object> identifier = p.get("identifier_id") == null ? null : Api.identifier(p.get("identifier_id"));
		if (path.equals("/index.php")) {
			if (identifier == null) {
				send(exchange, 404, "text/html; charset=utf-8", page("Payment not found", "<p>This payment request does not exist.</p>"));
			} else if (!"pending".equals(identifier.get("status"))) {
				send(exchange, 200, "text/html; charset=utf-8", page("Already paid", "<p>This payment has already been made.</p>"));
			} else {
				send(exchange, 200, "text/html; charset=utf-8", form(identifier));
			}
		} else if (path.equals("/pay.php") && "POST".equals(exchange.getRequestMethod())) {
			if (identifier == null || !"pending".equals(identifier.get("status"))) {
				send(exchange, 404, "text/html; charset=utf-8", page("Payment not found", "<p>This payment request is not open.</p>"));
				return;
			}
			boolean approved = Api.approves(p.get("card_number"), p.get("expiry_month"), p.get("expiry_year"));
			Map<String, Object> tx = Api.recordSale(identifier, approved, p.get("card_number"), p.get("name"),
					p.get("expiry_month") + "/" + p.get("expiry_year"), "payment_page");
			System.out.println("ApiServer: POST /pay.php " + identifier.get("identifier") + " -> " + tx.get("tx_status"));
			String location = "https://" + host + "/result.php?result=" + tx.get("tx_status")
					+ "&name=" + URLEncoder.encode((String) tx.get("ch_name_on_card"), "UTF-8").replace("+", "%20")
					+ "&transaction_id=" + tx.get("transaction_id")
					+ "&last_four_digits=" + tx.get("ch_last_four");
			exchange.getResponseHeaders().set("Location", location);
			exchange.sendResponseHeaders(302, -1);
		} else if (path.equals("/result.php")) {
			boolean accepted = "accepted".equals(p.get("result"));
			send(exchange, 200, "text/html; charset=utf-8", page(accepted ? "Payment approved" : "Payment declined",
					"<p>Transaction " + escape(p.get("transaction_id")) + ", card ending " + escape(p.get("last_four_digits")) + ".</p>"));
		} else {
			send(exchange, 404, "text/plain", "No such page: " + path);
		}
	}

	/** The card form. Its element ids are the ones the app's card.io scan fills in. */
	private static String form(Map<String, Object> identifier) {
		Map<String, Object> m = Api.map(Api.map(Api.root(), "merchants"), (String) identifier.get("merchant_id"));
		StringBuilder months = new StringBuilder();
		for (int month = 1; month <= 12; month++) {
			months.append(String.format("<option value=\"%02d\">%02d</option>", month, month));
		}
		StringBuilder years = new StringBuilder();
		int year = java.time.Year.now().getValue();
		for (int y = year; y < year + 12; y++) {
			years.append("<option value=\"").append(y).append("\">").append(y).append("</option>");
		}
		return page("Pay " + escape((String) Api.map(m, "fields").get("mc_company")),
				"<p>" + escape((String) identifier.get("description")) + ": " + escape((String) identifier.get("currency")) + " "
						+ escape((String) identifier.get("amount")) + "</p>\n"
						+ "<form method=\"post\" action=\"pay.php\">\n"
						+ "<input type=\"hidden\" name=\"identifier_id\" value=\"" + escape((String) identifier.get("identifier")) + "\">\n"
						+ "<label>Card number <input id=\"card_number\" name=\"card_number\" inputmode=\"numeric\" autocomplete=\"cc-number\"></label><br>\n"
						+ "<label>Name on card <input id=\"name\" name=\"name\" autocomplete=\"cc-name\"></label><br>\n"
						+ "<label>Expiry <select id=\"select-choice-month\" name=\"expiry_month\">" + months + "</select>\n"
						+ "<select id=\"year\" name=\"expiry_year\">" + years + "</select></label><br>\n"
						+ "<label>CVV <input id=\"cvv\" name=\"cvv\" inputmode=\"numeric\" size=\"4\"></label><br>\n"
						+ "<button type=\"submit\">Pay</button>\n</form>");
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + title + "</title></head>\n<body><h1>" + title + "</h1>\n" + body + "\n</body></html>\n";
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	/** Parameters of the query string and of a form or multipart body; file parts go to files. */
	private static Map<String, String> params(HttpExchange exchange, Map<String, byte[]> files) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		form(exchange.getRequestURI().getRawQuery(), params);
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Matcher boundary = Pattern.compile("multipart/form-data.*boundary=\"?([^\";]+)\"?").matcher(type);
		if (boundary.find()) {
			multipart(body, boundary.group(1), params, files);
		} else {
			form(new String(body, StandardCharsets.ISO_8859_1), params);
		}
		return params;
	}

	private static void form(String encoded, Map<String, String> params) throws IOException {
		if (encoded == null || encoded.isEmpty()) {
			return;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static void multipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		int at = text.indexOf(delimiter);
		while (at >= 0 && !text.startsWith("--", at + delimiter.length())) {
			int headersStart = text.indexOf("\r\n", at) + 2;
			int headersEnd = text.indexOf("\r\n\r\n", headersStart);
			int next = text.indexOf("\r\n" + delimiter, headersEnd);
			if (headersEnd < 0 || next < 0) {
				return;
			}
			String headers = text.substring(headersStart, headersEnd);
			byte[] content = text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (name.find()) {
				if (filename.find()) {
					files.put(name.group(1), content);
					params.put(name.group(1), filename.group(1));
				} else {
					params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
				}
			}
			at = next + 2;
		}
	}

	/** A size x size PNG of one RGB colour. */
	private static byte[] solidPng(int rgb, int size) throws IOException {
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
			for (int y = 0; y < size; y++) {
				deflate.write(0);
				for (int x = 0; x < size; x++) {
					deflate.write(new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
				}
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(png, "IHDR", new byte[] { 0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0 });
		chunk(png, "IDAT", pixels.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		png.write(new byte[] { (byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length });
		png.write(typeBytes);
		png.write(data);
		long c = crc.getValue();
		png.write(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}
}
