package com.galtevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Calls eGRESTAPIController as the service does, against the manager stand-in in stubs/.
 */
public class eGRESTAPIControllerTest {

	static final String PWD = Base64.getEncoder().encodeToString("secret".getBytes(StandardCharsets.UTF_8));
	static List<Process> managers = new ArrayList<>();
	static String managerUrl;
	static String httpsManagerUrl;

	@TempDir
	Path dir;

	@BeforeAll
	static void startManagers() throws Exception {
		managerUrl = startManager();
		httpsManagerUrl = startManager("--https");
	}

	/** Starts the stand-in from stubs/ and returns the URL that it prints once it listens. */
	static String startManager(String... flags) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "stubs/ManagerStub.java"));
		command.addAll(Arrays.asList(flags));
		command.addAll(Arrays.asList(String.valueOf(freePort()), "admin:secret"));
		Process manager = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		managers.add(manager);
		return new BufferedReader(new InputStreamReader(manager.getInputStream())).readLine().replaceAll(".* ", "");
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@AfterAll
	static void stopManagers() {
		managers.forEach(Process::destroy);
	}

	static JsonObject call(String url, String user, String pwd, String type, String api, String body) {
		return JsonParser.parseString(new eGRESTAPIController().processRequest(url, user, pwd, body, type, api)).getAsJsonObject();
	}

	static JsonObject bulk(String body) {
		return JsonParser.parseString(new eGRESTAPIController().processBulkRequest("addHost", managerUrl, "admin", PWD, body)).getAsJsonObject();
	}

	static String fileBody(String key, Path file) {
		return "{\"" + key + "\":\"" + file.toString().replace("\\", "\\\\") + "\"}";
	}

	static String query(JsonObject answer, String name) {
		return answer.getAsJsonObject("query").has(name) ? answer.getAsJsonObject("query").get(name).getAsString() : null;
	}

	@Test
	void analyticsPostsTheBodyAndGetsWhenItIsEmpty() {
		JsonObject posted = call(managerUrl, "admin", PWD, "analytics", "getAlarms", "{\"zone\":\"all\"}");
		assertEquals("POST", posted.get("method").getAsString());
		assertEquals("/final/analytics/getAlarms", posted.get("path").getAsString());
		assertEquals("{\"zone\":\"all\"}", posted.get("body").getAsString());
		assertEquals("admin", query(posted, "user"));
		assertEquals("secret", query(posted, "pwd"));
		assertEquals(managerUrl, query(posted, "url"));

		assertEquals("GET", call(managerUrl, "admin", PWD, "analytics", "getAlarms", "").get("method").getAsString());
	}

	@Test
	void miscserviceGetsWithUserAndPassword() {
		JsonObject answer = call(managerUrl, "admin", PWD, "miscservice", "getZones", "{}");
		assertEquals("GET", answer.get("method").getAsString());
		assertEquals("/final/miscservice/getZones", answer.get("path").getAsString());
		assertEquals("secret", query(answer, "pwd"));
		assertNull(query(answer, "url"));
	}

	@Test
	void orchestrationPostsTheBodyToOneAndTwoSegmentApis() {
		JsonObject answer = call(managerUrl, "admin", PWD, "orchestration", "addHost", "{\"host\":\"web1\"}");
		assertEquals("POST", answer.get("method").getAsString());
		assertEquals("/final/orchestration/addHost", answer.get("path").getAsString());
		assertEquals("{\"host\":\"web1\"}", answer.get("body").getAsString());

		String twoSegments = new eGRESTAPIController().processRequest(managerUrl, "admin", PWD, "{}", "orchestration", "host", "add");
		assertEquals("/final/orchestration/host/add", JsonParser.parseString(twoSegments).getAsJsonObject().get("path").getAsString());
	}

	@Test
	void bulkUploadSendsTheCsvLines() throws Exception {
		Path csv = dir.resolve("hosts.csv");
		Files.write(csv, "\ufeffname,ip\n\nweb1,127.0.0.2\n".getBytes(StandardCharsets.UTF_8));
		JsonObject answer = bulk(fileBody("file", csv));
		assertEquals("/final/orchestration/addHost/bulk", answer.get("path").getAsString());
		assertEquals("name,ip#~#web1,127.0.0.2#~#", answer.get("body").getAsString());
		assertEquals("csv", query(answer, "fileType"));
	}

	@Test
	void bulkUploadRejectsBadRequests() throws Exception {
		Path text = Files.write(dir.resolve("hosts.txt"), "name,ip\n".getBytes(StandardCharsets.UTF_8));
		assertEquals("Required CSV file", bulk("").get("Error").getAsString());
		assertEquals("Invalid Request body", bulk("not json").get("Error").getAsString());
		assertEquals("Invalid Request body", bulk("{\"name\":\"hosts.csv\"}").get("Error").getAsString());
		assertEquals("File does not exist", bulk(fileBody("file", dir.resolve("none.csv"))).get("Error").getAsString());
		assertEquals("Required CSV file", bulk(fileBody("File", text)).get("Error").getAsString());
	}

	@Test
	void rejectsBadCredentialsAndAnUnreachableManager() throws Exception {
		JsonObject unauthorized = call(managerUrl, "admin", Base64.getEncoder().encodeToString("wrong".getBytes(StandardCharsets.UTF_8)), "analytics", "getAlarms", "{}");
		assertEquals(401, unauthorized.get("code").getAsInt());
		assertEquals("Unauthorized user", unauthorized.get("error").getAsString());

		assertEquals("Username or password is not provided", call(managerUrl, "", "", "analytics", "getAlarms", "{}").get("Message").getAsString());

		JsonObject unreachable = call("http://127.0.0.1:" + freePort(), "admin", PWD, "analytics", "getAlarms", "{}");
		assertEquals(500, unreachable.get("code").getAsInt());
		assertEquals("Server Error", unreachable.get("error").getAsString());
	}

	@Test
	void httpsManagerWithASelfSignedCertificateIsTrustedOnItsOwnConnections() {
		SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		JsonObject answer = call(httpsManagerUrl, "admin", PWD, "analytics", "getAlarms", "{}");
		assertEquals("/final/analytics/getAlarms", answer.get("path").getAsString());
		assertEquals(httpsManagerUrl, query(answer, "url"));
		assertSame(defaultFactory, HttpsURLConnection.getDefaultSSLSocketFactory());
	}
}
