package com.evvobex.stubs;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The merchant API of the replacement: its state (loaded from seed.json) and one method per call the
 * app makes. Each method takes the request parameters and returns the "data" object of the reply, or
 * throws {@link Refused} with the response_code and message the reply carries instead.
 * <p>
 * The state is kept in plain JDK collections (maps, lists, strings) under one key of the system
 * properties, so that every Robolectric sandbox, each with its own copy of these classes, reads and
 * writes the same merchant data as the one server that listens on port 443.
 */
final class Api {

	static final int OK = 200, FAILED = 400, UNAUTHORISED = 401, NO_RESULTS = 404;

	private static final String ROOT = "com.evvobex.stubs.state";
	private static final SecureRandom RANDOM = new SecureRandom();

	/** An answer other than success: its response_code and message go into the reply. */
	static final class Refused extends RuntimeException {
		final int code;

		Refused(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private Api() {
	}

	// ---------------------------------------------------------------------------------------------
	// State

	/** The system-wide state; every read and write of it is synchronized on this map. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> root() {
		return (Map<String, Object>) System.getProperties().computeIfAbsent(ROOT, key -> {
			Map<String, Object> root = new LinkedHashMap<String, Object>();
			load(root);
			return root;
		});
	}

	/** Replaces the whole state by the seed data; the server object itself is kept. */
	@SuppressWarnings("unchecked")
	static void load(Map<String, Object> root) {
		Map<String, Object> seed;
		try (InputStream in = Api.class.getClassLoader().getResourceAsStream("seed.json")) {
			if (in == null) {
				throw new IllegalStateException("seed.json is not on the class path (stubs/data)");
			}
			seed = (Map<String, Object>) plain(new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Map.class));
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		String now = String.valueOf(now());
		Map<String, Object> merchants = new LinkedHashMap<String, Object>();
		for (Map<String, Object> m : (List<Map<String, Object>>) seed.get("merchants")) {
			m.put("last_changed", now);
			for (Map<String, Object> invoice : list(m, "invoices")) {
				Calendar due = Calendar.getInstance();
				due.add(Calendar.DATE, Integer.parseInt((String) invoice.remove("due_in_days")));
				invoice.put("inv_due_date", String.valueOf(due.getTimeInMillis() / 1000));
				invoice.put("inv_mcid", m.get("merchant_id"));
			}
			for (Map<String, Object> tx : list(m, "transactions")) {
				String[] time = ((String) tx.remove("time")).split(":");
				Calendar day = Calendar.getInstance();
				day.add(Calendar.DATE, -Integer.parseInt((String) tx.remove("days_ago")));
				day.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
				day.set(Calendar.MINUTE, Integer.parseInt(time[1]));
				day.set(Calendar.SECOND, 0);
				tx.put("tx_date", String.valueOf(day.getTimeInMillis() / 1000));
			}
			// Every invoice can be paid through the payment page with its identifier.
			Map<String, Object> identifiers = new LinkedHashMap<String, Object>();
			for (Map<String, Object> invoice : list(m, "invoices")) {
				Map<String, Object> identifier = new LinkedHashMap<String, Object>();
				identifier.put("identifier", invoice.get("inv_transaction_identifier"));
				identifier.put("merchant_id", m.get("merchant_id"));
				identifier.put("invoice_id", invoice.get("invoice_id"));
				identifier.put("amount", invoice.get("inv_amount"));
				identifier.put("currency", invoice.get("inv_currency"));
				identifier.put("description", "Invoice " + invoice.get("inv_number"));
				identifier.put("email", invoice.get("inv_email"));
				identifier.put("status", "pending");
				identifiers.put((String) invoice.get("inv_transaction_identifier"), identifier);
			}
			for (Map<String, Object> tx : list(m, "transactions")) {
				Map<String, Object> identifier = (Map<String, Object>) identifiers.get(tx.get("identifier_id"));
				if (identifier != null && "accepted".equals(tx.get("tx_status"))) {
					identifier.put("status", "paid");
					identifier.put("transaction_id", tx.get("transaction_id"));
				}
			}
			m.put("identifiers", identifiers);
			m.put("carts", new LinkedHashMap<String, Object>());
			merchants.put((String) m.get("merchant_id"), m);
		}
		root.clear();
		root.put("accounts", seed.get("accounts"));
		root.put("merchants", merchants);
		root.put("receipts", new ArrayList<Object>());
		root.put("signatures", new LinkedHashMap<String, byte[]>());
	}

	/** Gson's maps, lists and numbers as LinkedHashMap, ArrayList and String. */
	private static Object plain(Object value) {
		if (value instanceof Map) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				map.put((String) e.getKey(), plain(e.getValue()));
			}
			return map;
		} else if (value instanceof List) {
			List<Object> list = new ArrayList<Object>();
			for (Object item : (List<?>) value) {
				list.add(plain(item));
			}
			return list;
		} else if (value instanceof Double) {
			return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> list(Map<String, Object> owner, String key) {
		return (List<Map<String, Object>>) owner.get(key);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Map<String, Object> owner, String key) {
		return (Map<String, Object>) owner.get(key);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	// ---------------------------------------------------------------------------------------------
	// Calls

	static Map<String, Object> login(Map<String, String> p) {
		String email = p.get("email") == null ? "" : p.get("email").trim();
		for (Map<String, Object> account : list(root(), "accounts")) {
			if (email.equalsIgnoreCase((String) account.get("email"))
					&& ((String) account.get("password_sha256")).equalsIgnoreCase(p.get("password"))) {
				Map<String, Object> m = map(map(root(), "merchants"), (String) account.get("merchant_id"));
				Map<String, Object> data = new LinkedHashMap<String, Object>();
				data.put("merchant_id", m.get("merchant_id"));
				data.put("mc_apikey", m.get("api_key"));
				data.putAll(merchantFields(m));
				Map<String, Object> admin = admin(m, (String) account.get("merchantadmin_id"));
				if (admin != null) {
					data.put("merchantadmin_id", admin.get("merchantadmin_id"));
					data.put("ma_level", admin.get("ma_level"));
				}
				data.put("default_system_currency", m.get("default_system_currency"));
				data.put("currencies", keyed(m.get("currencies")));
				return data;
			}
		}
		throw new Refused(UNAUTHORISED, "Incorrect email or password");
	}

	static Map<String, Object> fetchMerchant(Map<String, String> p) {
		Map<String, Object> m = merchant(p);
		List<String> names = indexed(p, "fields");
		Map<String, Object> fields = merchantFields(m);
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		for (String name : names.isEmpty() ? new ArrayList<String>(fields.keySet()) : names) {
			if (fields.containsKey(name)) {
				data.put(name, fields.get(name));
			}
		}
		return data;
	}

	static Map<String, Object> fetchMerchantAdmin(Map<String, String> p) {
		Map<String, Object> m = merchant(p);
		if (!"merchantadmin_id".equals(p.get("search_by"))) {
			throw new Refused(FAILED, "Unsupported search_by: " + p.get("search_by"));
		}
		Map<String, Object> admin = admin(m, p.get("keyword"));
		if (admin == null) {
			throw new Refused(NO_RESULTS, "No merchant admin found");
		}
		return keyed(java.util.Collections.singletonList(admin));
	}

	static Map<String, Object> fetchCurrencyCodes(Map<String, String> p) {
		return keyed(merchant(p).get("currencies"));
	}

	static Map<String, Object> fetchProductMeta(Map<String, String> p) {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("last_changed", merchant(p).get("last_changed"));
		return data;
	}

	static Map<String, Object> fetchProducts(Map<String, String> p) {
		List<Map<String, Object>> products = list(merchant(p), "products");
		if (products.isEmpty()) {
			throw new Refused(NO_RESULTS, "No products found");
		}
		return keyed(products);
	}

	/** calculateCharge.php (charge) and calculateCartCharge.php (cart_data). */
	static Map<String, Object> calculateCharge(Map<String, String> p, boolean cart) {
		Map<String, Object> m = merchant(p);
		String currency = currency(m, p.get("currency"));
		BigDecimal charge = cart ? cartValue(m, required(p, "cart_data"), currency) : positive(p, "charge");
		BigDecimal discount = part(p, "discount", charge);
		BigDecimal subtotal = charge.subtract(discount);
		if (subtotal.signum() < 0) {
			throw new Refused(FAILED, "The discount is larger than the charge");
		}
		Map<String, Object> breakdown = new LinkedHashMap<String, Object>();
		BigDecimal tax = BigDecimal.ZERO;
		if ("yes".equals(p.get("apply_tax"))) {
			Map<String, Object> region = map(map(map(m, "fields"), "mc_tax_settings"), required(p, "tax_region"));
			if (region == null) {
				throw new Refused(FAILED, "Unknown tax region: " + p.get("tax_region"));
			}
			Object types = region.get("type");
			for (Object type : types instanceof List ? (List<?>) types : java.util.Collections.singletonList(types)) {
				BigDecimal amount = subtotal.multiply(new BigDecimal((String) region.get(type))).movePointLeft(2)
						.setScale(2, RoundingMode.HALF_UP);
				breakdown.put((String) type, money(amount));
				tax = tax.add(amount);
			}
		}
		breakdown.put("total", money(tax));
		BigDecimal tip = part(p, "tip", subtotal);
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("currency", currency);
		data.put("charge", money(charge));
		data.put("discount", money(discount));
		data.put("subtotal", money(subtotal));
		data.put("tip", money(tip));
		data.put("tax_region", "yes".equals(p.get("apply_tax")) ? p.get("tax_region") : "");
		data.put("tax_breakdown", breakdown);
		data.put("total", money(subtotal.add(tip).add(tax)));
		return data;
	}

	static Map<String, Object> createTransactionIdentifier(Map<String, String> p) {
		Map<String, Object> m = merchant(p);
		Map<String, Object> identifier = newIdentifier(m, p, "td_");
		identifier.put("amount", money(positive(p, "td_amount")));
		identifier.put("description", p.get("td_description") == null ? "Unspecified item" : p.get("td_description"));
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("identifier", identifier.get("identifier"));
		return data;
	}

	static Map<String, Object> createCart(Map<String, String> p) {
		Map<String, Object> m = merchant(p);
		String currency = currency(m, p.get("crt_currency"));
		String products = required(p, "crt_product_data");
		BigDecimal value = cartValue(m, products, currency);
		BigDecimal total = positive(p, "crt_total");
		BigDecimal cash = p.get("crt_cash_total") == null ? BigDecimal.ZERO : amount(p, "crt_cash_total");
		BigDecimal card = p.get("crt_card_total") == null ? total.subtract(cash) : amount(p, "crt_card_total");
		if (cash.signum() < 0 || card.signum() < 0 || cash.add(card).compareTo(total) != 0) {
			throw new Refused(FAILED, "Cash and card totals do not add up to the cart total");
		}
		boolean complete = "complete".equals(p.get("crt_status"));
		if (complete && card.signum() != 0) {
			throw new Refused(FAILED, "Only a cart paid fully in cash can be created complete");
		}
		Map<String, Object> identifier = newIdentifier(m, p, "crt_");
		String cartId = nextId(map(m, "carts").keySet(), 4400);
		identifier.put("cart_id", cartId);
		identifier.put("amount", money(card));
		identifier.put("description", describeCart(m, products));
		identifier.put("status", complete ? "complete" : "pending");
		Map<String, Object> cart = new LinkedHashMap<String, Object>();
		cart.put("cart_id", cartId);
		cart.put("identifier_id", identifier.get("identifier"));
		cart.put("crt_product_data", products);
		cart.put("crt_value", money(value));
		cart.put("crt_total", money(total));
		cart.put("crt_cash_total", money(cash));
		cart.put("crt_card_total", money(card));
		cart.put("crt_status", complete ? "complete" : "pending");
		cart.put("crt_date", String.valueOf(now()));
		map(m, "carts").put(cartId, cart);
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("identifier_id", identifier.get("identifier"));
		data.put("cart_id", cartId);
		return data;
	}

	static Map<String, Object> verifyTransaction(Map<String, String> p) {
		Map<String, Object> identifier = map(map(merchant(p), "identifiers"), required(p, "identifier_id"));
		if (identifier == null) {
			throw new Refused(NO_RESULTS, "Unknown identifier");
		}
		if (identifier.get("transaction_id") == null) {
			throw new Refused(NO_RESULTS, "No approved transaction for this identifier");
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("transaction_id", identifier.get("transaction_id"));
		data.put("identifier_id", identifier.get("identifier"));
		return data;
	}

	static Map<String, Object> receiptController(Map<String, String> p) {
		Map<String, Object> m = merchant(p);
		if (!"send".equals(p.get("mode"))) {
			throw new Refused(FAILED, "Unsupported mode: " + p.get("mode"));
		}
		String dest = p.get("dest");
		String sendTo = required(p, "send_to").trim();
		boolean valid = "email".equals(dest) ? sendTo.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
				: "sms".equals(dest) && sendTo.matches("\\+?[0-9 ]{6,}");
		if (!valid) {
			throw new Refused(FAILED, "Cannot send a receipt by " + dest + " to " + sendTo);
		}
		String txId = p.get("transaction_id");
		String cartId = p.get("cart_id");
		if (txId == null && cartId == null) {
			throw new Refused(FAILED, "transaction_id or cart_id is required");
		}
		if (txId != null && transaction(m, txId) == null || cartId != null && map(map(m, "carts"), cartId) == null) {
			throw new Refused(NO_RESULTS, "No such transaction or cart");
		}
		Map<String, Object> receipt = new LinkedHashMap<String, Object>();
		receipt.put("merchant_id", m.get("merchant_id"));
		receipt.put("dest", dest);
		receipt.put("send_to", sendTo);
		receipt.put("transaction_id", txId);
		receipt.put("cart_id", cartId);
		receipt.put("time", String.valueOf(now()));
		list(root(), "receipts").add(receipt);
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("dest", dest);
		data.put("send_to", sendTo);
		return data;
	}

	static Map<String, Object> fetchTransactions(Map<String, String> p) throws ParseException {
		Map<String, Object> m = merchant(p);
		List<String> fields = indexed(p, "search_by");
		List<String> keywords = indexed(p, "keyword");
		if (p.containsKey("search_by")) {
			fields.add(p.get("search_by"));
			keywords.add(p.get("keyword"));
		}
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> tx : list(m, "transactions")) {
			boolean match = true;
			long date = Long.parseLong((String) tx.get("tx_date"));
			for (int i = 0; i < fields.size(); i++) {
				String keyword = i < keywords.size() && keywords.get(i) != null ? keywords.get(i) : "";
				switch (fields.get(i)) {
				case "mindate":
					match &= date >= day(keyword).getTime() / 1000;
					break;
				case "maxdate":
					match &= date < day(keyword).getTime() / 1000 + 86400;
					break;
				case "merchantadmin_id":
					match &= keyword.equals(tx.get("tx_maid"));
					break;
				case "transaction_id":
					match &= keyword.equals(tx.get("transaction_id"));
					break;
				default:
					throw new Refused(FAILED, "Unsupported search_by: " + fields.get(i));
				}
			}
			if (match) {
				found.add(withContactAndAdmin(m, tx));
			}
		}
		if (found.isEmpty()) {
			throw new Refused(NO_RESULTS, "No transactions found");
		}
		found.sort((a, b) -> Long.compare(Long.parseLong((String) b.get("tx_date")), Long.parseLong((String) a.get("tx_date"))));
		return keyed(found);
	}

	static Map<String, Object> updateContact(Map<String, String> p) {
		Map<String, Object> contact = contact(merchant(p), required(p, "contact_id"));
		if (contact == null) {
			throw new Refused(NO_RESULTS, "Contact not found");
		}
		if (p.get("cont_email") == null && p.get("cont_mobile") == null) {
			throw new Refused(FAILED, "Nothing to update");
		}
		for (String field : new String[] { "cont_email", "cont_mobile" }) {
			if (p.get(field) != null) {
				contact.put(field, p.get(field));
			}
		}
		return new LinkedHashMap<String, Object>(contact);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> uploadSignature(Map<String, String> p, Map<String, byte[]> files) {
		Map<String, Object> m = merchant(p);
		String txId = required(p, "transaction_id");
		if (transaction(m, txId) == null) {
			throw new Refused(NO_RESULTS, "Transaction not found");
		}
		byte[] png = files.containsKey("png") ? files.get("png") : required(p, "png").getBytes(StandardCharsets.UTF_8);
		((Map<String, byte[]>) root().get("signatures")).put(txId, png);
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("transaction_id", txId);
		data.put("size", String.valueOf(png.length));
		return data;
	}

	static Map<String, Object> transactionReport(Map<String, String> p) throws ParseException {
		Map<String, Object> m = merchant(p);
		Date start = day(required(p, "start_date"));
		Date end = day(required(p, "end_date"));
		if (end.before(start)) {
			throw new Refused(FAILED, "end_date is before start_date");
		}
		String currency = (String) map(m, "fields").get("mc_default_currency");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Map<String, Object> sales = new LinkedHashMap<String, Object>();
		Calendar day = Calendar.getInstance();
		for (day.setTime(start); !day.getTime().after(end); day.add(Calendar.DATE, 1)) {
			BigDecimal value = BigDecimal.ZERO;
			int count = 0;
			for (Map<String, Object> tx : list(m, "transactions")) {
				String txDay = format.format(new Date(Long.parseLong((String) tx.get("tx_date")) * 1000));
				if (txDay.equals(format.format(day.getTime())) && "accepted".equals(tx.get("tx_status"))
						&& currency.equals(tx.get("tx_currency"))) {
					value = value.add(new BigDecimal((String) tx.get("tx_amount")));
					count++;
				}
			}
			Map<String, Object> totals = new LinkedHashMap<String, Object>();
			totals.put("totalSalesValue", value.doubleValue());
			totals.put("totalSalesCount", count);
			sales.put(format.format(day.getTime()), totals);
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("currency", currency);
		data.put("salesData", sales);
		return data;
	}

	static Map<String, Object> fetchInvoices(Map<String, String> p) {
		List<Map<String, Object>> invoices = list(merchant(p), "invoices");
		if (invoices.isEmpty()) {
			throw new Refused(NO_RESULTS, "No invoices found");
		}
		return keyed(invoices);
	}

	// ---------------------------------------------------------------------------------------------
	// Sales: the payment page and the card reader

	/** The identifier with that id, from any merchant, or null. */
	static Map<String, Object> identifier(String id) {
		for (Object m : map(root(), "merchants").values()) {
			@SuppressWarnings("unchecked")
			Map<String, Object> identifier = map(map((Map<String, Object>) m, "identifiers"), id);
			if (identifier != null) {
				return identifier;
			}
		}
		return null;
	}

	/**
	 * Records a card sale against a pending identifier and returns the transaction. An approved sale
	 * marks the identifier paid (and its invoice or cart); a declined one leaves it open for another try.
	 */
	static Map<String, Object> recordSale(Map<String, Object> identifier, boolean approved, String pan, String name,
			String expiry, String type) {
		Map<String, Object> m = map(map(root(), "merchants"), (String) identifier.get("merchant_id"));
		String digits = pan == null ? "" : pan.replaceAll("[^0-9*]", "");
		String[] names = name == null ? new String[0] : name.trim().split("\\s+", 2);
		Map<String, Object> contact = new LinkedHashMap<String, Object>();
		contact.put("contact_id", nextId(ids(list(m, "contacts"), "contact_id"), 6600));
		contact.put("cont_first_name", names.length > 0 ? names[0] : "");
		contact.put("cont_last_name", names.length > 1 ? names[1] : "");
		contact.put("cont_full_name", name == null ? "" : name.trim());
		contact.put("cont_email", identifier.get("email") == null ? "" : identifier.get("email"));
		contact.put("cont_mobile", identifier.get("mobile") == null ? "" : identifier.get("mobile"));
		list(m, "contacts").add(contact);

		Map<String, Object> tx = new LinkedHashMap<String, Object>();
		tx.put("transaction_id", nextId(ids(list(m, "transactions"), "transaction_id"), 700100));
		tx.put("tx_date", String.valueOf(now()));
		tx.put("tx_type", type);
		tx.put("tx_amount", identifier.get("amount"));
		tx.put("tx_currency", identifier.get("currency"));
		tx.put("tx_status", approved ? "accepted" : "declined");
		tx.put("ch_card_type", digits.startsWith("4") ? "visa" : digits.matches("(5[1-5]|2[2-7]).*") ? "master" : "other");
		tx.put("ch_last_four", digits.length() >= 4 ? digits.substring(digits.length() - 4) : digits);
		tx.put("ch_name_on_card", name == null ? "" : name.trim());
		tx.put("ch_card_expiry", expiry == null ? "" : expiry);
		tx.put("td_description", identifier.get("description"));
		tx.put("td_location", identifier.get("location") == null ? "" : identifier.get("location"));
		tx.put("tx_maid", identifier.get("merchantadmin_id") == null ? "" : identifier.get("merchantadmin_id"));
		tx.put("tx_contid", contact.get("contact_id"));
		tx.put("identifier_id", identifier.get("identifier"));
		if (identifier.get("cart_id") != null) {
			tx.put("cart_id", identifier.get("cart_id"));
		}
		list(m, "transactions").add(tx);

		if (approved) {
			identifier.put("status", "paid");
			identifier.put("transaction_id", tx.get("transaction_id"));
			for (Map<String, Object> invoice : list(m, "invoices")) {
				if (invoice.get("invoice_id").equals(identifier.get("invoice_id"))) {
					invoice.put("inv_status", "paid");
				}
			}
			if (identifier.get("cart_id") != null) {
				map(map(m, "carts"), (String) identifier.get("cart_id")).put("crt_status", "complete");
			}
		}
		return tx;
	}

	/** The payment page's rule: a 12 to 19 digit number that passes the Luhn check, and an expiry month not yet over. */
	static boolean approves(String number, String month, String year) {
		String digits = number == null ? "" : number.replaceAll("[ -]", "");
		if (!digits.matches("[0-9]{12,19}")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < digits.length(); i++) {
			int d = digits.charAt(digits.length() - 1 - i) - '0';
			sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
		}
		try {
			int y = Integer.parseInt(year);
			YearMonth expiry = YearMonth.of(y < 100 ? 2000 + y : y, Integer.parseInt(month));
			return sum % 10 == 0 && !expiry.isBefore(YearMonth.now());
		} catch (RuntimeException e) {
			return false;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Helpers

	/** The merchant whose merchant_id and api_key / apikey the request carries. */
	private static Map<String, Object> merchant(Map<String, String> p) {
		Map<String, Object> m = map(map(root(), "merchants"), String.valueOf(p.get("merchant_id")));
		String key = p.get("api_key");
		String other = p.get("apikey");
		if (m == null || key == null && other == null || key != null && !key.equals(m.get("api_key"))
				|| other != null && !other.equals(m.get("api_key"))) {
			throw new Refused(UNAUTHORISED, "Invalid merchant ID or API key");
		}
		return m;
	}

	/** The merchant's fields as the app stores them: strings, the tax settings as JSON text. */
	private static Map<String, Object> merchantFields(Map<String, Object> m) {
		Map<String, Object> fields = new LinkedHashMap<String, Object>(map(m, "fields"));
		fields.put("mc_tax_settings", new Gson().toJson(fields.get("mc_tax_settings")));
		return fields;
	}

	private static Map<String, Object> admin(Map<String, Object> m, String id) {
		for (Map<String, Object> admin : list(m, "admins")) {
			if (admin.get("merchantadmin_id").equals(id)) {
				return admin;
			}
		}
		return null;
	}

	private static Map<String, Object> contact(Map<String, Object> m, String id) {
		for (Map<String, Object> contact : list(m, "contacts")) {
			if (contact.get("contact_id").equals(id)) {
				return contact;
			}
		}
		return null;
	}

	private static Map<String, Object> transaction(Map<String, Object> m, String id) {
		for (Map<String, Object> tx : list(m, "transactions")) {
			if (tx.get("transaction_id").equals(id)) {
				return tx;
			}
		}
		return null;
	}

	/** A transaction as fetchTransactions lists it: with its contact's and admin's fields. */
	private static Map<String, Object> withContactAndAdmin(Map<String, Object> m, Map<String, Object> tx) {
		Map<String, Object> row = new LinkedHashMap<String, Object>(tx);
		Map<String, Object> contact = contact(m, (String) tx.get("tx_contid"));
		if (contact != null) {
			row.putAll(contact);
		}
		Map<String, Object> admin = admin(m, (String) tx.get("tx_maid"));
		if (admin != null) {
			row.put("ma_first_name", admin.get("ma_first_name"));
			row.put("ma_last_name", admin.get("ma_last_name"));
			row.put("ma_email", admin.get("ma_email"));
		}
		row.put("tx_mcid", m.get("merchant_id"));
		return row;
	}

	/** A pending identifier with the optional fields a sale request carries under its prefix. */
	private static Map<String, Object> newIdentifier(Map<String, Object> m, Map<String, String> p, String prefix) {
		Map<String, Object> identifier = new LinkedHashMap<String, Object>();
		String id;
		do {
			StringBuilder random = new StringBuilder("TX");
			for (int i = 0; i < 10; i++) {
				random.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(RANDOM.nextInt(32)));
			}
			id = random.toString();
		} while (identifier(id) != null);
		identifier.put("identifier", id);
		identifier.put("merchant_id", m.get("merchant_id"));
		identifier.put("currency", currency(m, p.get(prefix + "currency")));
		for (String field : new String[] { "tip", "discount", "tax_amount", "tax_region", "email", "mobile", "location" }) {
			if (p.get(prefix + field) != null) {
				identifier.put(field, p.get(prefix + field));
			}
		}
		if (p.get("merchantadmin_id") != null) {
			identifier.put("merchantadmin_id", p.get("merchantadmin_id"));
		}
		identifier.put("status", "pending");
		identifier.put("created", String.valueOf(now()));
		map(m, "identifiers").put(id, identifier);
		return identifier;
	}

	private static String currency(Map<String, Object> m, String requested) {
		String currency = requested == null ? (String) map(m, "fields").get("mc_default_currency") : requested;
		if (!((List<?>) m.get("currencies")).contains(currency)) {
			throw new Refused(FAILED, "Currency not accepted by this merchant: " + currency);
		}
		return currency;
	}

	/** The value of a cart {"product_id":{"quantity":n},...} at the products' prices in that currency. */
	@SuppressWarnings("unchecked")
	private static BigDecimal cartValue(Map<String, Object> m, String cartData, String currency) {
		Map<String, Object> cart = cart(cartData);
		BigDecimal value = BigDecimal.ZERO;
		for (Map.Entry<String, Object> item : cart.entrySet()) {
			Map<String, Object> product = product(m, item.getKey());
			String price = currency.equalsIgnoreCase((String) m.get("default_system_currency"))
					? (String) product.get("prod_sale_price") : (String) product.get("prod_sale_price_" + currency);
			if (price == null || price.isEmpty()) {
				throw new Refused(FAILED, product.get("prod_name") + " has no price in " + currency);
			}
			value = value.add(new BigDecimal(price.replace(",", "")).multiply(new BigDecimal(quantity(item.getValue()))));
		}
		return value;
	}

	private static String describeCart(Map<String, Object> m, String cartData) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, Object> item : cart(cartData).entrySet()) {
			text.append(text.length() == 0 ? "" : ", ").append(quantity(item.getValue())).append(" x ")
					.append(product(m, item.getKey()).get("prod_name"));
		}
		return text.toString();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> cart(String cartData) {
		Object cart;
		try {
			cart = plain(new Gson().fromJson(cartData, Object.class));
		} catch (RuntimeException e) {
			cart = null;
		}
		if (!(cart instanceof Map) || ((Map<String, Object>) cart).isEmpty()) {
			throw new Refused(FAILED, "Cart data is not a non-empty JSON object");
		}
		return (Map<String, Object>) cart;
	}

	@SuppressWarnings("unchecked")
	private static int quantity(Object item) {
		try {
			int quantity = Integer.parseInt((String) ((Map<String, Object>) item).get("quantity"));
			if (quantity > 0) {
				return quantity;
			}
		} catch (RuntimeException e) {
			// refused below
		}
		throw new Refused(FAILED, "Each cart item needs a positive quantity");
	}

	private static Map<String, Object> product(Map<String, Object> m, String id) {
		for (Map<String, Object> product : list(m, "products")) {
			if (product.get("product_id").equals(id) && "active".equalsIgnoreCase((String) product.get("prod_status"))) {
				return product;
			}
		}
		throw new Refused(FAILED, "Unknown product: " + id);
	}

	/** A discount or tip: "value" (the default) or "percent" of the base. Absent gives zero. */
	private static BigDecimal part(Map<String, String> p, String name, BigDecimal base) {
		if (p.get(name) == null) {
			return BigDecimal.ZERO;
		}
		BigDecimal value = amount(p, name);
		if (value.signum() < 0) {
			throw new Refused(FAILED, name + " must not be negative");
		}
		String type = p.get(name + "_type");
		if ("percent".equals(type)) {
			return base.multiply(value).movePointLeft(2).setScale(2, RoundingMode.HALF_UP);
		} else if (type != null && !"value".equals(type)) {
			throw new Refused(FAILED, "Unsupported " + name + "_type: " + type);
		}
		return value;
	}

	private static BigDecimal positive(Map<String, String> p, String name) {
		BigDecimal value = amount(p, name);
		if (value.signum() <= 0) {
			throw new Refused(FAILED, name + " must be a positive amount");
		}
		return value;
	}

	private static BigDecimal amount(Map<String, String> p, String name) {
		try {
			return new BigDecimal(required(p, name).trim());
		} catch (NumberFormatException e) {
			throw new Refused(FAILED, name + " is not an amount: " + p.get(name));
		}
	}

	private static String required(Map<String, String> p, String name) {
		if (p.get(name) == null || p.get(name).isEmpty()) {
			throw new Refused(FAILED, name + " is required");
		}
		return p.get(name);
	}

	private static String money(BigDecimal value) {
		return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private static Date day(String text) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setLenient(false);
		if (text == null || !text.matches("\\d{4}-\\d{2}-\\d{2}")) {
			throw new Refused(FAILED, "Not a yyyy-MM-dd date: " + text);
		}
		return format.parse(text);
	}

	/** The values of name[0], name[1], ... in index order. */
	private static List<String> indexed(Map<String, String> p, String name) {
		Map<Integer, String> found = new java.util.TreeMap<Integer, String>();
		Pattern pattern = Pattern.compile(Pattern.quote(name) + "\\[(\\d+)\\]");
		for (Map.Entry<String, String> e : p.entrySet()) {
			Matcher matcher = pattern.matcher(e.getKey());
			if (matcher.matches()) {
				found.put(Integer.parseInt(matcher.group(1)), e.getValue());
			}
		}
		return new ArrayList<String>(found.values());
	}

	/** A list as the API sends lists: an object keyed "0", "1", ... */
	private static Map<String, Object> keyed(Object list) {
		Map<String, Object> keyed = new LinkedHashMap<String, Object>();
		for (Object item : (List<?>) list) {
			keyed.put(String.valueOf(keyed.size()), item);
		}
		return keyed;
	}

	private static List<String> ids(List<Map<String, Object>> records, String key) {
		List<String> ids = new ArrayList<String>();
		for (Map<String, Object> record : records) {
			ids.add((String) record.get(key));
		}
		return ids;
	}

	/** One more than the largest numeric id so far (at least first). */
	private static String nextId(java.util.Collection<String> ids, long first) {
		long next = first;
		for (String id : ids) {
			if (id.matches("\\d+")) {
				next = Math.max(next, Long.parseLong(id) + 1);
			}
		}
		return String.valueOf(next);
	}
}
