/*
 * Tests payment handling against the running application, with rows seeded straight into the
 * database through the fixture's JDBC template. The @BeforeClass hook swaps in a per-run SHA-OUT
 * passphrase and the @AfterClass hook puts the former value back, or deletes the row if there was
 * none, so notifications signed here with SHA_OUT pass the server's check. Helpers insert a
 * pending or settled transaction and build its orderId, read the row back through the orderId's id
 * part, and sign form fields in gateway style. Each test then posts notifications or drives the
 * mock, and checks the row's status and the camera's product.
 */
package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.customware.gwt.dispatch.shared.ActionException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.solrivo.hm.WebViewer.server.support.DispatchTests;
import pl.solrivo.hm.WebViewer.shared.model.Transaction;
import pl.solrivo.hm.WebViewer.shared.rpc.GetTransactions;
import pl.solrivo.hm.WebViewer.shared.rpc.GetTransactionsResult;
import pl.solrivo.hm.WebViewer.shared.rpc.InitTransaction;
import pl.solrivo.restserver.test.rest.WebApp;

/**
 * Payments and product validity: InitTransaction through the WebViewer dispatch (the seeded settings name no
 * payment gateway), the gateway's notification at /payment (sent directly and by PostfinanceServerMock at
 * /postfinance, signed with the SHA-OUT passphrase this class sets) for transactions put in the database, and
 * /ld/{id}/extendValidity, which needs the INTEGRATION role.
 */
public class PaymentJobTests {

	/**
	 * Unique per run, so it can't match whatever passphrase the database held before. A
	 * notification verifies only when it is signed with this value.
	 */
	private static final String SHA_OUT = DeviceJobFixture.unique("shaout");

	private static String formerShaOut;

	@BeforeClass
	public static void setShaOutPassphrase() throws Exception {
		DeviceJobFixture f = new DeviceJobFixture();
		// Keeps the last value returned. If no row exists, formerShaOut stays null.
		for (String value : f.db.queryForList("SELECT value FROM parameter WHERE code = 'postfinance.shaOutPassphrase'", String.class)) {
			formerShaOut = value;
		}
		// When the insert hits a duplicate key, the existing row's value is overwritten with
		// SHA_OUT instead of a second row being added.
		f.db.update("INSERT INTO parameter (parameter_id, code, value) VALUES (NEXTVAL(parameter_seq), "
				+ "'postfinance.shaOutPassphrase', ?) ON DUPLICATE KEY UPDATE value = VALUES(value)", SHA_OUT);
	}

	@AfterClass
	public static void restoreShaOutPassphrase() throws Exception {
		DeviceJobFixture f = new DeviceJobFixture();
		if (formerShaOut == null) {
			f.db.update("DELETE FROM parameter WHERE code = 'postfinance.shaOutPassphrase'");
		} else {
			f.db.update("UPDATE parameter SET value = ? WHERE code = 'postfinance.shaOutPassphrase'", formerShaOut);
		}
	}

	/**
	 * A complete extendValidity body. The integration test derives an incomplete one from it by
	 * cutting out the paymentType field.
	 */
	private static final String JSON_TRANSACTION = "{\"amount\":49.00,\"currency\":\"CHF\",\"gateway\":\"POSTFINANCE\","
			+ "\"referenceNr\":\"ref-1\",\"paymentType\":\"VIS\"}";

	/** A transaction of the camera's owner made 2026-01-02 03:04:05 (status null: pending); returns its orderId. */
	private static String transaction(DeviceJobFixture f, int[] ids, String status) {
		// Ids 0 and 2 of the fixture's array are used as the user id and the LAN device id.
		f.db.update("INSERT INTO transaction (transaction_id, timestamp, amount, currency, status, gateway, user_id, "
				+ "landevice_id) VALUES (NEXTVAL(transaction_seq), '2026-01-02 03:04:05', 49.00, 'CHF', ?, 'POSTFINANCE', ?, ?)",
				status, ids[0], ids[2]);
		// Reads back the id just drawn from the sequence as the highest id for this device.
		int id = f.db.queryForObject("SELECT MAX(transaction_id) FROM transaction WHERE landevice_id = ?", Integer.class, ids[2]);
		// Prefixes the inserted timestamp as 14 digits and pads the id to at least six digits
		// without truncating it. For example, id 42 gives the suffix 000042 and 20 characters in
		// all, while id 1000001 gives seven digits and 21 characters.
		return "20260102030405" + String.format("%06d", id);
	}

	private static Map<String, Object> row(DeviceJobFixture f, String orderId) {
		// Skips the 14-digit timestamp prefix and parses the rest as transaction_id.
		return f.db.queryForMap("SELECT status, reference_nr, payment_type, raw_response FROM transaction WHERE transaction_id = ?",
				Integer.parseInt(orderId.substring(14)));
	}

	private static int transactionCount(DeviceJobFixture f, int lanDeviceId) {
		return f.db.queryForObject("SELECT COUNT(*) FROM transaction WHERE landevice_id = ?", Integer.class, lanDeviceId);
	}

	/** PostFinance's SHA-IN and SHA-OUT: SHA-1 (hex) over the sorted, non-empty NAME=value pairs, each followed by the passphrase. */
	private static String sha(Map<String, String> fields, String passphrase) throws Exception {
		// The signing order is the map's iteration order, so callers pass a TreeMap with
		// CASE_INSENSITIVE_ORDER to get keys sorted regardless of case. Each key is upper-cased,
		// and a null value would throw at isEmpty.
		StringBuilder signed = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			if (!field.getValue().isEmpty()) {
				signed.append(field.getKey().toUpperCase()).append('=').append(field.getValue()).append(passphrase);
			}
		}
		Formatter sha = new Formatter();
		// Writes two lowercase hex digits per byte, 40 characters for SHA-1. The notification
		// upper-cases the result, but the mock request uses it as returned.
		for (byte b : MessageDigest.getInstance("SHA1").digest(signed.toString().getBytes("UTF-8"))) {
			sha.format("%02x", b);
		}
		return sha.toString();
	}

	/** A notification signed with the passphrase (null: unsigned). */
	private static Map<String, String> notification(String orderId, String status, String payId, String passphrase)
			throws Exception {
		// Case-insensitive ordering puts orderID among the other keys as the signing rule expects,
		// and makes lookups by any spelling hit the same entry.
		Map<String, String> form = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		form.put("orderID", orderId);
		form.put("STATUS", status);
		form.put("PAYID", payId);
		form.put("PM", "CreditCard");
		if (passphrase != null) {
			// The signature is computed before SHASign is added, so it never covers itself.
			form.put("SHASign", sha(form, passphrase).toUpperCase());
		}
		return form;
	}

	@Test
	public void initTransactionAnswersErrorWhileNoPaymentGatewayIsSet() throws Exception {
		// The seeded settings name no gateway, so the dispatch must fail with
		// INIT_TRANSACTION_ERROR, leave no transaction row and keep the camera on BASIC.
		DeviceJobFixture f = new DeviceJobFixture();
		String owner = DeviceJobFixture.unique("payer");
		int camera = f.userWithCamera(owner)[2];
		try {
			f.dispatch(owner, DeviceJobFixture.PASSWORD, new InitTransaction(camera));
			fail("InitTransaction succeeded without a payment gateway");
		} catch (ActionException e) {
			assertEquals("INIT_TRANSACTION_ERROR", e.getMessage());
		}
		assertEquals(0, transactionCount(f, camera));
		assertEquals("BASIC", f.productOf(camera));
	}

	@Test
	public void administratorListsTheTransactionsOfAUserOverDispatch() throws Exception {
		DeviceJobFixture f = new DeviceJobFixture();
		String owner = DeviceJobFixture.unique("payer");
		String orderId = transaction(f, f.userWithCamera(owner), "success");
		WebApp.Client admin = f.app.client();
		// The REST log-in's sessionId authenticates the GWT-RPC call below.
		String sessionId = DeviceJobFixture.json(admin.logIn("admin", "admin")).get("sessionId").getTextValue();
		List<Transaction> listed = ((GetTransactionsResult) DispatchTests.gwtRpc(admin, sessionId,
				new GetTransactions(null, null, owner, null))).getTransactions();
		assertEquals(1, listed.size());
		// The listed transaction's id must equal the id part of the orderId.
		assertEquals(Integer.parseInt(orderId.substring(14)), (int) listed.get(0).getTransactionId());
	}

	@Test
	public void notificationRecordsTheStatusOfItsPendingTransactionOnly() throws Exception {
		DeviceJobFixture f = new DeviceJobFixture();
		int[] ids = f.userWithCamera(DeviceJobFixture.unique("payer"));
		// Two rows for one camera: one pending (null status) and one already successful.
		String pending = transaction(f, ids, null), paid = transaction(f, ids, "success");
		WebApp.Client gateway = f.app.client();

		// a payment without the signature or signed with another passphrase changes nothing
		for (String passphrase : new String[] { null, "wrong" + SHA_OUT }) {
			gateway.postForm("/payment", notification(pending, "9", "4711", passphrase));
			// The response is 200 even when the notification is ignored.
			assertEquals(200, gateway.status);
		}
		assertNull(row(f, pending).get("status"));
		assertEquals("BASIC", f.productOf(ids[2]));

		// malformed orderIds and one whose timestamp does not match change nothing
		for (String orderId : Arrays.asList("12345", pending + "0", "20260102030406" + pending.substring(14))) {
			gateway.postForm("/payment", notification(orderId, "2", "999", SHA_OUT));
			assertEquals(200, gateway.status);
		}
		assertNull(row(f, pending).get("status"));
		// a success is kept
		gateway.postForm("/payment", notification(paid, "2", "999", SHA_OUT));
		assertEquals("success", row(f, paid).get("status"));

		// The valid notification for the pending row stores STATUS 2 as declined, PAYID as
		// reference_nr, PM as payment_type and the raw form, and leaves the product on BASIC.
		gateway.postForm("/payment", notification(pending, "2", "4711", SHA_OUT));
		Map<String, Object> row = row(f, pending);
		assertEquals("declined", row.get("status"));
		assertEquals("4711", row.get("reference_nr"));
		assertEquals("CreditCard", row.get("payment_type"));
		// The raw response is also the failure message, to show what was stored.
		assertTrue(String.valueOf(row.get("raw_response")), String.valueOf(row.get("raw_response")).contains("PAYID=4711"));
		assertEquals("BASIC", f.productOf(ids[2]));
	}

	@Test
	public void notificationFindsTransactionsPastTheMillionth() throws Exception {
		DeviceJobFixture f = new DeviceJobFixture();
		// queryForList is used because SETVAL returns a row. The next transaction id then passes
		// one million, so the id part needs seven digits.
		f.db.queryForList("SELECT SETVAL(transaction_seq, 1000000)");
		String orderId = transaction(f, f.userWithCamera(DeviceJobFixture.unique("payer")), null);
		// The orderId is 14 timestamp digits plus seven id digits.
		assertEquals(21, orderId.length());
		f.app.client().postForm("/payment", notification(orderId, "2", "4711", SHA_OUT));
		assertEquals("declined", row(f, orderId).get("status"));
	}

	@Test
	public void postfinanceMockChecksTheSignedRequestAndNotifiesThePayment() throws Exception {
		DeviceJobFixture f = new DeviceJobFixture();
		int[] ids = f.userWithCamera(DeviceJobFixture.unique("payer"));
		String orderId = transaction(f, ids, null);
		// The update of value to itself keeps any existing setting and inserts 'jobtest' only
		// where none exists, so the real values are read back below.
		for (String code : new String[] { "postfinance.pspId", "postfinance.shaInPassphrase" }) {
			f.db.update("INSERT INTO parameter (parameter_id, code, value) VALUES (NEXTVAL(parameter_seq), ?, 'jobtest') "
					+ "ON DUPLICATE KEY UPDATE value = value", code);
		}
		String pspId = f.db.queryForObject("SELECT value FROM parameter WHERE code = 'postfinance.pspId'", String.class);
		String passphrase = f.db.queryForObject("SELECT value FROM parameter WHERE code = 'postfinance.shaInPassphrase'", String.class);

		String page = f.app.getBaseUrl() + "/#MainPage";
		// Case-insensitive sorting makes sha() sign the fields in gateway order.
		Map<String, String> request = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		request.put("PSPID", pspId);
		request.put("orderId", orderId);
		request.put("amount", "4900");
		request.put("currency", "CHF");
		request.put("language", "en_US");
		request.put("accepturl", page + ";ShowExtendValid=true;PaymentResult=ACCEPT;Id=" + ids[2]);
		request.put("declineurl", page + ";ShowExtendValid=true;PaymentResult=DECLINE;Id=" + ids[2]);
		request.put("exceptionurl", page + ";ShowExtendValid=true;PaymentResult=EXCEPTION;Id=" + ids[2]);
		request.put("cancelurl", page);
		WebApp.Client shop = f.app.client();
		// the mock answers with the last command given (cmd=STATUS is one too)
		Map<String, String> accept = Collections.singletonMap("cmd", "ACCEPT_PAYMENT");
		shop.postForm("/postfinance", accept);
		// Signed before SHASign is added, using the raw lowercase hex.
		String sign = sha(request, passphrase);
		// Replaces the first hex digit with 1 if it was 0 and with 0 otherwise, so the signature
		// always differs. For example, 0a3… becomes 1a3… and 7c… becomes 0c….
		request.put("SHASign", (sign.startsWith("0") ? "1" : "0") + sign.substring(1));
		shop.postForm("/postfinance", request);
		// Rejected requests must reach neither the transaction nor the product.
		assertEquals("REQUEST_TAMPERED", shop.get("/postfinance?cmd=STATUS"));
		assertNull(row(f, orderId).get("status"));
		assertEquals("BASIC", f.productOf(ids[2]));

		request.put("SHASign", sign);
		// Re-sent because the STATUS query above became the mock's last command.
		shop.postForm("/postfinance", accept);
		shop.postForm("/postfinance", request);
		assertEquals("REQUEST_OK", shop.get("/postfinance?cmd=STATUS"));
		// The mock notified the application of the payment, which marked the row successful and
		// raised the camera to PREMIUM.
		assertEquals("success", row(f, orderId).get("status"));
		assertEquals("PREMIUM", f.productOf(ids[2]));
	}

	@Test
	public void extendValidityOnlyForIntegrationWithACompleteTransaction() throws Exception {
		DeviceJobFixture f = new DeviceJobFixture();
		String owner = DeviceJobFixture.unique("payer"), partner = DeviceJobFixture.unique("partner");
		int camera = f.userWithCamera(owner)[2];
		f.user(partner, "integration");

		WebApp.Client user = f.logIn(owner);
		// A plain user without the INTEGRATION role gets an empty 204 answer.
		assertEquals("", user.postJson("/rest/ld/" + camera + "/extendValidity", JSON_TRANSACTION));
		assertEquals(204, user.status);

		WebApp.Client integration = f.logIn(partner);
		String incomplete = JSON_TRANSACTION.replace(",\"paymentType\":\"VIS\"", "");
		// Without paymentType the body is refused as FAILED_INVALID, and device -1 as
		// FAILED_NOTFOUNDDEVICE.
		assertEquals("FAILED_INVALID", DeviceJobFixture.json(integration.postJson("/rest/ld/" + camera + "/extendValidity",
				incomplete)).get("status").getTextValue());
		assertEquals("FAILED_NOTFOUNDDEVICE", DeviceJobFixture.json(integration.postJson("/rest/ld/-1/extendValidity",
				JSON_TRANSACTION)).get("status").getTextValue());

		// None of the refused calls may have written a transaction or changed the product.
		assertEquals(0, transactionCount(f, camera));
		assertEquals("BASIC", f.productOf(camera));
	}
}
