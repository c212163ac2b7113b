/*
 * Builds a conf folder in a temporary directory, with a metrack.xml of forms and a
 * metrack.properties pointing at an HTTPS RecordService started on a free port, then runs
 * ApplicationData, METrack.pushMultiFormdData, FormData and Connector against it. ZCUtil rereads
 * both conf files on every call, so the system property set in start() is all that routes the
 * library here, and FormData's rewrite of metrack.xml is seen by later calls. Batches of pushed
 * forms are stored encrypted under conf/batches and read back through AESEncryption.
 */
package com.me.tools.zcutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.me.tools.upload.Response;
import com.sun.net.httpserver.HttpsServer;
import com.zoho.apt.connect.Connector;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.RecordService;

/** Queues and pushes records through the library to the record service, started here on a free port. */
public class METrackTest {

	/**
	 * A class-level temporary folder, removed after all the tests, holding the conf files and the
	 * stored batches.
	 */
	@ClassRule
	public static final TemporaryFolder TMP = new TemporaryFolder();
	private static HttpsServer service;
	private static File conf;
	private static File location;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port; the actual port is read back for the url
		// setting.
		service = RecordService.start(0);
		conf = TMP.newFolder("conf");
		location = new File(conf, "batches");
		// Each form's key, type and diff decide how its records are queued: Refused and
		// RefusedUpdate have an empty key, and PartlyRefused is an UPDATE form with a key.
		StringBuilder forms = new StringBuilder("<metrack>\n")
				.append("<form name='Installation' key='k1' type='INSERT' diff='true'/>\n")
				.append("<form name='FeatureUsage' key='k2' type='UPDATE' diff='false'/>\n")
				.append("<form name='UserDisabledFormFields' key='k3' type='INSERT' diff='false'/>\n")
				.append("<form name='Disabled' key='k4' type='INSERT' diff='false'/>\n")
				.append("<form name='Bulk' key='k5' type='INSERT' diff='false'/>\n")
				.append("<form name='Refused' key='' type='INSERT' diff='false'/>\n")
				.append("<form name='RefusedUpdate' key='' type='UPDATE' diff='false'/>\n")
				.append("<form name='PartlyRefused' key='k6' type='UPDATE' diff='false'/>\n");
		// i runs from 0 to 30 inclusive, giving the 31 forms F0 to F30 that the bulk test pushes
		// in a single call.
		for (int i = 0; i <= 30; i++) {
			forms.append("<form name='F").append(i).append("' key='f' type='INSERT' diff='false'/>\n");
		}
		write("metrack.xml", forms.append("</metrack>\n").toString());
		// location puts stored batches in conf/batches; secretkey1 is a 16-byte AES key in Base64,
		// the form that AESEncryption.getSecretkey decodes.
		write("metrack.properties", "url=https://localhost:" + service.getAddress().getPort() + "/\nappname=test\ncustomerid=42\n"
				+ "internal=true\nlocation=" + location.getPath() + "\nsecretkey1=" + Base64.getEncoder().encodeToString(new byte[16]) + "\n");
		// Set only after both files exist, because every library call that reads conf goes through
		// METrack.getConfDir.
		System.setProperty("metrack.conf.dir", conf.getPath());
	}

	@AfterClass
	public static void stop() {
		// Stops at once, with no delay for exchanges still open.
		service.stop(0);
	}

	private static void write(String name, String text) throws Exception {
		try (FileWriter out = new FileWriter(new File(conf, name))) {
			out.write(text);
		}
	}

	/**
	 * Queues the records for one form and pushes them with no proxy, returning the service's
	 * answer per form.
	 */
	private static Response push(String form, JSONArray records) {
		ApplicationData appData = new ApplicationData();
		appData.addRecords(form, records);
		return METrack.pushMultiFormdData(appData, null);
	}

	/**
	 * Records whose n runs from 0 to count-1, e.g. 2 gives [{"n":0},{"n":1}].
	 */
	private static JSONArray records(int count) {
		JSONArray records = new JSONArray();
		for (int i = 0; i < count; i++) {
			records.put(new JSONObject().put("n", i));
		}
		return records;
	}

	/**
	 * UPDATE forms are queued in getUpdateRecords and INSERT forms in getAddRecords, while
	 * Unlisted, absent from metrack.xml, is dropped: 2 FeatureUsage updates, plus 1 Installation
	 * and 1 Bulk add. Each added record carries the form name, its key, the customerid setting and
	 * isvalidrecord.
	 */
	@Test
	public void queuesRecordsOfListedFormsByType() {
		ApplicationData appData = new ApplicationData();
		appData.addRecord("Installation", new JSONObject().put("os", "linux"));
		appData.addRecords("FeatureUsage", records(2));
		HashMap<String, JSONObject> map = new HashMap<>();
		map.put("Bulk", new JSONObject().put("n", 1));
		map.put("Unlisted", new JSONObject().put("n", 1));
		appData.addRecords(map);

		assertEquals(2, appData.getUpdateRecords().length());
		JSONArray added = appData.getAddRecords();
		assertEquals(2, added.length());
		// The order of the added records is not fixed, so the Installation record is picked by its
		// os field.
		JSONObject installation = added.getJSONObject(0).has("os") ? added.getJSONObject(0) : added.getJSONObject(1);
		assertEquals("Installation", installation.get("form_link_name"));
		assertEquals("k1", installation.get("private_key"));
		assertEquals("42", installation.get("customerid"));
		assertEquals(true, installation.get("isvalidrecord"));
	}

	/**
	 * Installation has diff on: the first push stores its batch encrypted, with no plain linux in
	 * the file; queuing the same records again adds none, and changing one record adds just that
	 * one.
	 */
	@Test
	public void pushSendsEachTypeAndOnlyChangedRecordsOfADiffForm() throws Exception {
		String text = "[{\"os\":\"linux\",\"seats\":5},{\"os\":\"windows\",\"seats\":12}]";
		Response first = push("Installation", new JSONArray(text));
		assertEquals(2, first.getResponse("Installation").length());
		assertNotNull(first.getRowID("Installation"));
		String stored = new String(Files.readAllBytes(new File(location, "Installation.json").toPath()), StandardCharsets.UTF_8);
		assertFalse(stored.contains("linux"));
		assertEquals(2, AESEncryption.getInstance().getDecryptedValue("Installation").length());

		ApplicationData same = new ApplicationData();
		same.addRecords("Installation", new JSONArray(text));
		assertEquals(0, same.getAddRecords().length());
		ApplicationData changed = new ApplicationData();
		// Turns seats 12 into 13, so only the windows record differs from the stored batch.
		changed.addRecords("Installation", new JSONArray(text.replace("12", "13")));
		assertEquals(1, changed.getAddRecords().length());

		// FeatureUsage is an UPDATE form, and its push is still reported as added with a row id.
		Response update = push("FeatureUsage", records(2));
		assertTrue(update.isRecordAdded("FeatureUsage"));
		assertNotNull(update.getRowID("FeatureUsage"));
	}

	/**
	 * updateDisabledColumns writes disable_columns into metrack.xml and stores the list as a
	 * UserDisabledFormFields record; after that, queued Disabled records lose seats and os and
	 * keep version.
	 */
	@Test
	public void disabledColumnsAreRewrittenPushedAndLeftOut() throws Exception {
		assertEquals("Success", FormData.updateDisabledColumns("seats,os", "Disabled", null));
		assertTrue(new String(Files.readAllBytes(new File(conf, "metrack.xml").toPath()), StandardCharsets.UTF_8).contains("disable_columns=\"seats,os\""));
		assertEquals("seats,os", AESEncryption.getInstance().getDecryptedValue("UserDisabledFormFields").getJSONObject(0).get("Disabled_Colums"));

		ApplicationData appData = new ApplicationData();
		appData.addRecords("Disabled", new JSONArray("[{\"os\":\"linux\",\"seats\":5,\"version\":\"1\"}]"));
		JSONObject record = appData.getAddRecords().getJSONObject(0);
		assertFalse(record.has("seats") || record.has("os"));
		assertEquals("1", record.get("version"));

		// A form that metrack.xml does not list is answered with a message, not an exception.
		assertEquals("Incorrect Form name", FormData.updateDisabledColumns("a", "Unlisted", null));
	}

	/**
	 * 201 records, one over 200, come back as one Bulk response entry and one stored record; each
	 * of the 31 forms pushed together must be reported added.
	 */
	@Test
	public void bulkWritesSplitAt30FormsAnd200Records() throws Exception {
		Response bulk = push("Bulk", records(201));
		assertEquals(1, bulk.getResponse("Bulk").length());
		assertEquals(1, AESEncryption.getInstance().getDecryptedValue("Bulk").length());

		ApplicationData forms = new ApplicationData();
		for (int i = 0; i <= 30; i++) {
			forms.addRecord("F" + i, new JSONObject().put("n", i));
		}
		Response response = METrack.pushMultiFormdData(forms, null);
		for (int i = 0; i <= 30; i++) {
			assertTrue("F" + i, response.isRecordAdded("F" + i));
		}
	}

	/**
	 * Empty-key forms are reported not added, both INSERT and UPDATE, and no batch file is written
	 * for them; a batch where one record's n is an array is not stored either.
	 */
	@Test
	public void refusedBatchesAreNotAddedNorStored() {
		assertFalse(push("Refused", records(1)).isRecordAdded("Refused"));
		assertFalse(push("RefusedUpdate", records(1)).isRecordAdded("RefusedUpdate"));
		assertFalse(new File(location, "Refused.json").exists());
		assertFalse(new File(location, "RefusedUpdate.json").exists());
		push("PartlyRefused", new JSONArray("[{\"n\":1},{\"n\":[1]}]"));
		assertFalse(new File(location, "PartlyRefused.json").exists());
	}

	/**
	 * Posting an empty body straight to the bulkwrite path returns the service's error JSON with
	 * code 3001 rather than throwing, while a GET there gives null.
	 */
	@Test
	public void connectorReturnsTheErrorAnswer() throws Exception {
		String url = "https://localhost:" + service.getAddress().getPort() + "/publishapi/v2/metrack/test/bulkwrite";
		JSONObject answer = new JSONObject(Connector.secureConnect(url, null, "POST", new JSONObject(), null));
		assertEquals(3001, answer.getInt("code"));
		assertTrue(answer.has("error"));
		assertNull(Connector.secureConnect(url, null, "GET", null, null));
	}
}
