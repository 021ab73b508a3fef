/*
 * Drives the two-phase synchronization of an edited offline document through the web page and
 * checks both the report and the files left behind. Each test starts a fresh application copy and
 * logs in as admin. The fixture's client keeps the session cookie, so the login and the phase 1
 * upload go with every later post. Phase 1 uploads the offline copy and returns a report of
 * created, deleted and modified requirements; phase 2 then applies or cancels those changes.
 * Expected page texts are read by numeric id from the application's own resource file, so the
 * checks follow its wording.
 */
package com.bravoria.reqweb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Bringing the edited offline copy of the sample's Vision document back online through
 * DocSynchronize_Page.jsp, logged in through Login_Page.jsp, on a copy of the sample project.
 */
public class DocSynchronizeTest {

	private static final String page = "DocSynchronize_Page.jsp";
	/**
	 * The copy is read from the source tree, not from the fixture's copy, so every test uploads
	 * the same edited document.
	 */
	private static final Path offlineCopy = Paths.get("src/main/webapp/WEB-INF/projects/Sample/offline/Vision.rqd");

	private WebAppFixture app;
	/**
	 * Maps numeric ids to page texts; it is filled through a UTF-8 reader, because Properties.load
	 * on a bare stream would assume ISO-8859-1.
	 */
	private Properties texts = new Properties();

	@BeforeEach
	void start() throws Exception {
		try (InputStreamReader in = new InputStreamReader(new FileInputStream("src/main/webapp/WEB-INF/classes/ReqWebResources.properties"), StandardCharsets.UTF_8)) {
			texts.load(in);
		}
		app = new WebAppFixture();
		// The status check shows the page body in its message when the login fails.
		HttpResponse<String> login = app.postForm("Login_Page.jsp", "Project", "Sample", "UserID", "admin", "Password", "admin123");
		assertEquals(200, login.statusCode(), login.body());
	}

	@AfterEach
	void stop() throws Exception {
		app.stop();
	}

	private String text(int id) {
		// Gives null for an id the resource file lacks; section then throws a NullPointerException
		// from indexOf, which points to the wrong id.
		return texts.getProperty(String.valueOf(id));
	}

	private Path sample(String file) {
		// Resolves files of the sample project inside the fixture's copy, which the pages read and
		// write.
		return app.webRoot.resolve("WEB-INF/projects/Sample/" + file);
	}

	/** Phase 1: the multipart post of the offline copy with the document's key and version. */
	private String upload(String docKey) throws Exception {
		String boundary = "----DocSynchronizeTest";
		StringBuilder body = new StringBuilder();
		// Holds name, value pairs that are walked two at a time; DocVersion 1 is posted as the
		// copy's version, and the first test expects no outdated-version notice for it.
		String[] fields = { "DocKey", docKey, "DocVersion", "1", "Phase", "PHASE1" };
		for (int i = 0; i < fields.length; i += 2) {
			body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i])
					.append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
		}
		// The file part comes last, and the closing boundary takes the trailing -- that ends the
		// multipart body; the document travels as text inside the same UTF-8 string.
		body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"OfflineDoc\"; filename=\"Vision.rqd\"\r\n")
				.append("Content-Type: application/octet-stream\r\n\r\n").append(Files.readString(offlineCopy)).append("\r\n--").append(boundary).append("--\r\n");
		HttpRequest request = HttpRequest.newBuilder(URI.create(app.base + page))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)).build();
		// Goes through the fixture's client, so the session cookie from the login is sent along.
		HttpResponse<String> resp = app.client.send(request, HttpResponse.BodyHandlers.ofString());
		assertEquals(200, resp.statusCode(), resp.body());
		return resp.body();
	}

	/** The part of the report page from one heading to the next. */
	private String section(String html, int heading, String next) {
		int start = html.indexOf(text(heading));
		assertTrue(start >= 0, text(heading) + " not in " + html);
		// Cuts from the heading to the first occurrence of next after it; if next is missing,
		// indexOf returns -1 and substring throws.
		return html.substring(start, html.indexOf(next, start));
	}

	/** The project's requirements, by tag. */
	private Element requirement(String tag) throws Exception {
		// Parses Sample.xml anew on each call so that it sees what phase 2 wrote, and returns null
		// when no requirement has the tag.
		NodeList reqs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(sample("Sample.xml").toFile()).getElementsByTagName("Requirement");
		for (int i = 0; i < reqs.getLength(); i++) {
			if (((Element) reqs.item(i)).getAttribute("Tag").equals(tag)) {
				return (Element) reqs.item(i);
			}
		}
		return null;
	}

	@Test
	void reportShowsTheChangesOfTheOfflineCopy() throws Exception {
		String html = upload("30");
		// The three sections follow each other in the report: created ends at the deleted heading,
		// deleted ends at the modified heading, and modified ends at the first submit button.
		String created = section(html, 130006, text(130009));
		String deleted = section(html, 130009, text(130016));
		String modified = section(html, 130016, "type=\"SUBMIT\"");
		assertTrue(created.contains("_NEW1") && created.contains("Requirements can be imported from a spreadsheet."), created);
		assertFalse(created.contains("FEAT"), created);
		assertTrue(deleted.contains("FEAT3") && deleted.contains("Requirements can be exported to a spreadsheet."), deleted);
		assertFalse(deleted.contains("FEAT1") || deleted.contains("FEAT2"), deleted);
		assertTrue(modified.contains("FEAT2") && modified.contains("The product prints and e-mails reports of all requirements."), modified);
		assertFalse(modified.contains("FEAT1") || modified.contains("FEAT3"), modified);
		// The page must offer no DeleteChoice here, because the deleted FEAT3 has no children.
		assertFalse(html.contains("DeleteChoice"), "FEAT3 has no children: " + html);
		assertFalse(html.contains(text(130030)), "the offline copy is of the current version: " + html);
	}

	@Test
	void applyWritesTheChangesToTheProjectAndTheDocument() throws Exception {
		// Phase 1 runs first in the same session, because phase 2 posts only the key and the
		// choices.
		upload("30");
		// This test and the cancel test differ only in the SUBMIT value: text 96805 applies the
		// changes, and 96806 cancels them.
		HttpResponse<String> resp = app.postForm(page, "Phase", "PHASE2", "DocKey", "30", "DeleteChoice", "All", "SUBMIT", text(96805));
		assertEquals(200, resp.statusCode(), resp.body());
		String xml = resp.body();
		// The reply carries its XML with markup characters written as upper-case entities such as
		// &LT; and &QUOT;, so the expected strings use that form.
		assertTrue(xml.contains("&LT;REQWEBRESPONSE Type=&QUOT;normal&QUOT; Message=&QUOT;" + text(300006) + "&QUOT;&GT;"), xml);
		// The new requirement _NEW1 becomes FEAT4, and the reply links its new bookmark to the old
		// one.
		assertTrue(xml.contains("Tag=&QUOT;FEAT4&QUOT;") && xml.contains("Bookmark=&QUOT;_FEAT4&QUOT;  OldBookmark=&QUOT;_NEW1&QUOT;  Color=&QUOT;255&QUOT;  Style=&QUOT;1&QUOT;"), xml);
		assertTrue(xml.contains("&LT;DELETE&GT;&LT;DELETE BookMark=&QUOT;_FEAT3&QUOT;/&GT;&LT;/DELETE&GT;&LT;/REQWEBRESPONSE&GT;"), xml);

		assertEquals("The product prints and e-mails reports of all requirements.", requirement("FEAT2").getElementsByTagName("Text").item(0).getTextContent());
		// The modification must leave FEAT2 with two revisions.
		assertEquals(2, requirement("FEAT2").getElementsByTagName("Revision").getLength());
		assertNull(requirement("FEAT3"));
		Element added = requirement("FEAT4");
		assertEquals("Requirements can be imported from a spreadsheet.", added.getElementsByTagName("Text").item(0).getTextContent());
		String[] where = { added.getAttribute("Name"), added.getAttribute("Document"), added.getAttribute("Bookmark"), added.getAttribute("Package"), added.getAttribute("Type") };
		// Checks, in this order, the name, document key, bookmark, package and type of the added
		// requirement.
		assertArrayEquals(new String[] { "Import", "30", "_FEAT4", "2", "4" }, where);

		String doc = Files.readString(sample("Vision.rqd"));
		assertTrue(doc.contains("<Req Bookmark=\"_FEAT4\" Name=\"Import\" Tag=\"FEAT4\">") && !doc.contains("FEAT3"), doc);
		// The previous document survives as Vision.BAK, which still holds FEAT3, while no
		// Vision.~bk may remain.
		assertTrue(Files.readString(sample("Vision.BAK")).contains("Tag=\"FEAT3\""));
		assertFalse(Files.exists(sample("Vision.~bk")));
	}

	@Test
	void cancelLeavesTheProjectUnchanged() throws Exception {
		byte[] project = Files.readAllBytes(sample("Sample.xml"));
		byte[] doc = Files.readAllBytes(sample("Vision.rqd"));
		upload("30");
		HttpResponse<String> resp = app.postForm(page, "Phase", "PHASE2", "DocKey", "30", "DeleteChoice", "All", "SUBMIT", text(96806));
		// Cancelling answers with a redirect, and both files must match, byte for byte, their
		// state from before the upload.
		assertEquals(302, resp.statusCode(), resp.body());
		assertArrayEquals(project, Files.readAllBytes(sample("Sample.xml")));
		assertArrayEquals(doc, Files.readAllBytes(sample("Vision.rqd")));
	}

	@Test
	void nonNumericDocKeyShowsTheError() throws Exception {
		// No upload is needed: phase 1 refuses a DocKey that is not a number and shows error text
		// 71000.
		HttpResponse<String> resp = app.postForm(page, "Phase", "PHASE1", "DocKey", "x30", "DocVersion", "1");
		assertTrue(resp.body().contains(text(71000)), resp.body());
	}
}
