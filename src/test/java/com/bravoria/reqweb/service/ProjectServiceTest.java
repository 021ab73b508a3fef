/*
 * Calls each job of the project service over HTTP with admin's Basic credentials and checks the
 * status code, the XML reply and, for changes, the project file saved on disk. One application
 * copy serves every test in the class, so whatever a test creates or changes stays for the tests
 * that follow. The tests that create things use names of their own. Checks are substring matches
 * on the reply text, so attribute order and spacing inside each expected part matter.
 */
package com.bravoria.reqweb.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravoria.reqpro.rpx.RPXInstance;
import com.bravoria.reqpro.rpx.RPXPool;
import com.bravoria.reqweb.WebAppFixture;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs of the project service through the servlet, on a copy of the sample project. */
public class ProjectServiceTest {

	private static final String project = "projectservice/service/Sample";

	private static WebAppFixture app;

	@BeforeAll
	static void start() throws Exception {
		app = new WebAppFixture();
	}

	@AfterAll
	static void stop() throws Exception {
		app.stop();
	}

	private static String call(int status, String method, String path, String body) throws Exception {
		HttpResponse<String> resp = app.send(method, project + path, "admin", "admin123", body);
		// Each call asserts its status first, with a message that names the method and path and
		// carries the reply.
		assertEquals(status, resp.statusCode(), method + " " + path + ": " + resp.body());
		return resp.body();
	}

	private static String get(String path) throws Exception {
		return call(200, "GET", path, null);
	}

	private static void assertContains(String text, String... parts) {
		for (String part : parts) {
			assertTrue(text.contains(part), part + " not in " + text);
		}
	}

	/**
	 * Reads the project file itself to prove that a change was saved, not only answered.
	 */
	private static String saved() throws Exception {
		return Files.readString(app.webRoot.resolve("WEB-INF/projects/Sample/Sample.xml"));
	}

	private static String key(String xml) {
		// The leading space stops attributes whose names merely end in Key from matching, and the
		// first match wins; for example, a reply starting <Requirement Key="57" gives 57.
		Matcher m = Pattern.compile(" Key=\"(\\d+)\"").matcher(xml);
		assertTrue(m.find(), xml);
		return m.group(1);
	}

	// Project

	@Test
	void readProject() throws Exception {
		// An empty path after the project name reads the project itself.
		assertContains(get(""), "<Projects><Project", "Name=\"Sample\"");
	}

	@Test
	void readProjectDetails() throws Exception {
		assertContains(get("?fulldetails=true&history=true"), "<Project ", "Name=\"Use Cases\"",
				"Tag=\"FEAT1.1\"", "Label=\"Baseline\"", "<Document ", "Name=\"Feature Matrix\"");
	}

	@Test
	void readProjectStructure() throws Exception {
		String xml = get("?projectstructure=true");
		assertContains(xml, "<Packages><Package ", "Name=\"Features\"", "PackPermission=\"4\"");
		// The structure answer lists packages without their requirements.
		assertFalse(xml.contains("<Requirement"), xml);
	}

	@Test
	void readProjectSecurity() throws Exception {
		String xml = get("?projectsecurity=true");
		assertContains(xml, "Name=\"jane\"", "Group=\"Authors\"", "Email=\"jane@localhost\"", "Permission=\"3\"");
		// The security answer lists users with group, e-mail and permission, but it must not
		// contain jane's password.
		assertFalse(xml.contains("jane123"), xml);
	}

	@Test
	void readProjectTimestamp() throws Exception {
		// (?s) lets .* cross line breaks; the timestamp must have the form yyyy-MM-dd HH:mm:ss.
		assertTrue(get("?timestamp=true").matches("(?s).*Timestamp=\"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\".*"));
	}

	@Test
	void updateProject() throws Exception {
		assertContains(call(200, "PUT", "", "<Projects><Project Description=\"Changed project\"/></Projects>"), "Name=\"Sample\"");
		// The change must reach Sample.xml, not only the reply.
		assertContains(saved(), "Description=\"Changed project\"");
	}

	// Packages

	@Test
	void readRootPackage() throws Exception {
		// elementtype=2 on the root package, key 0, gives child packages and an empty requirement
		// list but no document list.
		String xml = get("/package?elementtype=2");
		assertContains(xml, "Key=\"0\"", "Name=\"Features\"", "Name=\"Use Cases\"", "<Requirements/>");
		assertFalse(xml.contains("<Documents"), xml);
	}

	@Test
	void readPackage() throws Exception {
		// %20 encodes the space in Use Cases; with elementtype=3, empty Documents and Views
		// elements appear as well.
		assertContains(get("/package/Use%20Cases?elementtype=3"), "Name=\"Use Cases\"", "Tag=\"UC1\"", "<Documents/>", "<Views/>");
	}

	@Test
	void readPkgInfoForReports() throws Exception {
		// query selects the package by name, and the flags add its requirements with trace links,
		// its documents and its views.
		assertContains(get("/package?query=Features&includereqs=true&includedocs=true&includeviews=true&traces=true"),
				"Tag=\"FEAT2\"", "<TracesFrom Key=\"44\" Tag=\"UC1\"/>", "Name=\"Vision\"", "Name=\"Feature Matrix\"");
	}

	@Test
	void getPkgExplorerData() throws Exception {
		String xml = get("/package?explorer=true&includedocs=true&includeattrmtrxviews=true");
		// The explorer form lists documents and attribute-matrix views but no requirements.
		assertContains(xml, "Name=\"Vision\"", "FileExtension=\"rqd\"", "Name=\"Feature Matrix\"");
		assertFalse(xml.contains("<Requirement"), xml);
	}

	@Test
	void createPackage() throws Exception {
		// A POST of a Packages collection answers 201 with the new package.
		assertContains(call(201, "POST", "/package", "<Packages><Package Name=\"Drafts\" Description=\"New\"/></Packages>"),
				"Name=\"Drafts\"", "Description=\"New\"");
		assertContains(call(201, "PUT", "/package/*", "<Package Name=\"Ideas\" Parent=\"Drafts\"/>"), "Name=\"Ideas\"", "Parent=\"Drafts\"");
		assertContains(saved(), "Name=\"Drafts\"", "Name=\"Ideas\"");
	}

	@Test
	void updatePackage() throws Exception {
		// A POST to a named path with an empty Package element creates a package of that name.
		call(201, "POST", "/package/Old", "<Package/>");
		// The PUT renames Old to Archive and moves it below Features; the GET that follows finds
		// it under the new name.
		assertContains(call(200, "PUT", "/package/Old", "<Package Name=\"Archive\" Parent=\"Features\"/>"), "Name=\"Archive\"", "Parent=\"Features\"");
		assertContains(get("/package/Archive"), "Parent=\"Features\"");
	}

	@Test
	void deletePackage() throws Exception {
		call(201, "POST", "/package/Temp", "<Package/>");
		call(200, "DELETE", "/package/Temp", null);
		// After the delete the name is unknown, so reading it gives 404.
		call(404, "GET", "/package/Temp", null);
	}

	// Requirement types, attributes, list items

	@Test
	void readAllReqTypes() throws Exception {
		assertContains(get("/requirementtype"), "<RequirementTypes>", "Prefix=\"FEAT\"", "Prefix=\"UC\"");
	}

	@Test
	void readReqTypeByPrefix() throws Exception {
		assertContains(get("/requirementtype/UC"), "Name=\"Use Case\"", "Label=\"Complexity\"");
	}

	@Test
	void createReqType() throws Exception {
		String body = "<RequirementTypes><RequirementType Name=\"Risk\" Prefix=\"RSK\" Description=\"Risks\"><Attributes>"
				+ "<Attribute Label=\"Impact\" DataType=\"0\"><ListItems><ListItem ItemText=\"Big\" Default=\"1\"/><ListItem ItemText=\"Small\"/>"
				+ "</ListItems></Attribute></Attributes></RequirementType></RequirementTypes>";
		// List items are ranked in the order given, so Small, the second item, gets ItemRank 2; in
		// the saved file, an item's text is stored as Text.
		assertContains(call(201, "POST", "/requirementtype", body), "Prefix=\"RSK\"", "Label=\"Impact\"", "ItemRank=\"2\"", "ItemText=\"Small\"");
		assertContains(saved(), "Prefix=\"RSK\"", "Text=\"Big\"");
	}

	@Test
	void updateReqType() throws Exception {
		// Only Description is sent, and the unchanged Name still comes back.
		assertContains(call(200, "PUT", "/requirementtype/UC", "<RequirementType Description=\"Changed\"/>"), "Description=\"Changed\"", "Name=\"Use Case\"");
	}

	@Test
	void readAttributes() throws Exception {
		assertContains(get("/requirementtype/FEAT/attribute"), "<Attributes>", "Label=\"Priority\"", "Label=\"Effort\"", "Label=\"Owner\"");
	}

	@Test
	void readAttributeByLabel() throws Exception {
		assertContains(get("/requirementtype/FEAT/attribute/Effort"), "Label=\"Effort\"", "DataType=\"2\"");
	}

	@Test
	void createAttribute() throws Exception {
		// An attribute created with DataType 1 comes back with the type name Text.
		assertContains(call(201, "POST", "/requirementtype/UC/attribute", "<Attributes><Attribute Label=\"Actor\" DataType=\"1\"/></Attributes>"),
				"Label=\"Actor\"", "DataTypeName=\"Text\"");
		assertContains(saved(), "Label=\"Actor\"");
	}

	@Test
	void updateAttribute() throws Exception {
		assertContains(call(200, "PUT", "/requirementtype/UC/attribute/Notes", "<Attribute DefaultValue=\"none\" AutoSuspect=\"1\"/>"),
				"DefaultValue=\"none\"", "AutoSuspect=\"1\"");
	}

	@Test
	void readListItems() throws Exception {
		assertContains(get("/requirementtype/FEAT/attribute/Priority/listitem"), "ItemText=\"High\"", "ItemText=\"Medium\"", "ItemText=\"Low\"");
	}

	@Test
	void readListItemByText() throws Exception {
		assertContains(get("/requirementtype/FEAT/attribute/Priority/listitem/Low"), "ItemText=\"Low\"", "ItemRank=\"3\"");
	}

	@Test
	void createListItem() throws Exception {
		assertContains(call(201, "POST", "/requirementtype/UC/attribute/Complexity/listitem", "<ListItems><ListItem ItemText=\"Medium\"/></ListItems>"),
				"ItemText=\"Medium\"", "ItemRank=\"3\"");
	}

	@Test
	void updateListItem() throws Exception {
		// Only the rank changes; the item keeps its text Simple.
		assertContains(call(200, "PUT", "/requirementtype/UC/attribute/Complexity/listitem/Simple", "<ListItem ItemRank=\"9\"/>"),
				"ItemText=\"Simple\"", "ItemRank=\"9\"");
	}

	// Requirements

	@Test
	void readAllReqs() throws Exception {
		// traces=true adds TracesTo elements, such as the link to FEAT2 with key 42.
		assertContains(get("/requirement?traces=true"), "Tag=\"FEAT1\"", "Tag=\"UC2\"", "<TracesTo Key=\"42\" Tag=\"FEAT2\"/>");
	}

	@Test
	void readReqsByReqType() throws Exception {
		String xml = get("/requirement?reqtype=UC&history=true");
		// reqtype selects requirements by tag prefix, and history=true adds Version elements with
		// their reasons.
		assertContains(xml, "Tag=\"UC1\"", "<Version ", "Reason=\"Reviewed\"");
		assertFalse(xml.contains("FEAT"), xml);
	}

	@Test
	void readReqsByQueryString() throws Exception {
		// %3D encodes =, so the query is Priority=Low, and FEAT2 must not match it.
		String xml = get("/requirement?query=Priority%3DLow");
		assertContains(xml, "Tag=\"FEAT1.1\"", "Tag=\"FEAT3\"");
		assertFalse(xml.contains("Tag=\"FEAT2\""), xml);
	}

	@Test
	void readReqsByView() throws Exception {
		// The view holds features only, so no UC1 may appear.
		String xml = get("/requirement?view=Feature%20Matrix");
		assertContains(xml, "Tag=\"FEAT1\"");
		assertFalse(xml.contains("Tag=\"UC1\""), xml);
	}

	@Test
	void readReqByKey() throws Exception {
		// Free-value attributes come back as FTxt and list attributes as LITxt.
		assertContains(get("/requirement/44"), "Name=\"Print a report\"", "LITxt=\"Complex\"", "FTxt=\"Needs a printer\"");
	}

	@Test
	void createReq() throws Exception {
		String body = "<Requirements><Requirement Name=\"Search\" FullText=\"Users search requirements.\" TagPrefix=\"FEAT\" Package=\"Use Cases\">"
				+ "<FVs><FV FLbl=\"Effort\" FTxt=\"3\"/></FVs><LVs><LV LLbl=\"Priority\" LITxt=\"High\"/></LVs></Requirement></Requirements>";
		// The new requirement's type comes from TagPrefix and its package from Package, while its
		// FVs and LVs set Effort and Priority.
		String xml = call(201, "POST", "/requirement", body);
		assertContains(xml, "Name=\"Search\"", "TagPrefix=\"FEAT\"", "FTxt=\"3\"", "LITxt=\"High\"");
		// Reading back by a package query shows that the requirement landed in Use Cases.
		assertContains(get("/requirement?query=Package%3DUse%20Cases"), "Name=\"Search\"");
		assertContains(saved(), "Name=\"Search\"");
	}

	@Test
	void updateReq() throws Exception {
		String body = "<Requirement FullText=\"The user logs in.\"><LVs><LV LLbl=\"Complexity\" LITxt=\"Complex\"/></LVs></Requirement>";
		// Changing the text and a list value raises VersionNumber to 2.
		assertContains(call(200, "PUT", "/requirement/45", body), "FullText=\"The user logs in.\"", "LITxt=\"Complex\"", "VersionNumber=\"2\"");
	}

	@Test
	void deleteReq() throws Exception {
		// The key the service assigned is taken from the reply, because the test cannot know it in
		// advance.
		String key = key(call(201, "POST", "/requirement", "<Requirement Name=\"Gone\" TagPrefix=\"UC\"/>"));
		call(200, "DELETE", "/requirement/" + key, null);
		call(404, "GET", "/requirement/" + key, null);
	}

	// Documents

	@Test
	void readDocInfo() throws Exception {
		// keys takes document key 30, and the flags add the document's history and its
		// requirements.
		assertContains(get("/document?keys=30&includedochistory=true&includereqs=true"),
				"Name=\"Vision\"", "Package=\"Features\"", "Reason=\"Created\"", "Tag=\"FEAT3\"");
	}

	// Errors

	@Test
	void errors() throws Exception {
		// A wrong password is refused with 403.
		assertEquals(403, app.get(project, "admin", "wrong").statusCode());
		// Credentials in the query string do not count: without an Authorization header the call
		// gets 403.
		assertEquals(403, app.get(project + "?user=admin&password=admin123", null, null).statusCode());
		// Unknown names, keys, views or types in a path or parameter give 404.
		for (String path : new String[]{"/package/Nope", "/requirementtype/XX", "/requirementtype/FEAT/attribute/Nope",
				"/requirementtype/FEAT/attribute/Priority/listitem/Nope", "/requirement/999", "/requirement?view=Nope",
				"/requirement?reqtype=XX", "/document?keys=999"}) {
			call(404, "GET", path, null);
		}
		call(404, "DELETE", "/package/Nope", null);
		// An unknown tag prefix in a new requirement gives 404, and so does an unknown attribute
		// label on the next call.
		call(404, "POST", "/requirement", "<Requirement TagPrefix=\"XX\"/>");
		call(404, "POST", "/requirement", "<Requirement TagPrefix=\"FEAT\"><FVs><FV FLbl=\"Nope\" FTxt=\"1\"/></FVs></Requirement>");
		// A non-numeric key, elementtype 9 and a non-numeric document key each give 400.
		for (String path : new String[]{"/requirement/abc", "/package?elementtype=9", "/document?keys=x"}) {
			call(400, "GET", path, null);
		}
		// A body that is not XML, a package without a name, a non-numeric DataType and a package
		// made its own parent also give 400.
		call(400, "POST", "/requirement", "not xml");
		call(400, "POST", "/package", "<Package/>");
		call(400, "PUT", "/requirementtype/FEAT/attribute/Effort", "<Attribute DataType=\"x\"/>");
		call(400, "PUT", "/package/Features", "<Package Parent=\"Features\"/>");
		// Conflicts give 409: deleting Features, which holds requirements, reusing the FEAT
		// prefix, and an Effort value that is not a number.
		call(409, "DELETE", "/package/Features", null);
		call(409, "POST", "/requirementtype", "<RequirementType Name=\"Again\" Prefix=\"FEAT\"/>");
		call(409, "PUT", "/requirement/40", "<Requirement Name=\"Changed\"><FVs><FV FLbl=\"Effort\" FTxt=\"abc\"/></FVs></Requirement>");
		// The refused update changed nothing: requirement 40 keeps its name Login and Effort 3, so
		// the valid Name part was not applied on its own.
		assertContains(get("/requirement/40"), "Name=\"Login\"", "FTxt=\"3\"");
	}

	@Test
	void errorBeforeTheJobGivesTheInstanceBack() throws Exception {
		get("");
		RPXPool pool = app.pool();
		// Takes one instance and releases it; after a request that fails with 400 on an unknown
		// path, assertSame checks that the pool hands out this same instance again.
		RPXInstance instance = pool.getRPX("test");
		pool.releaseRPX(instance, "test");
		call(400, "GET", "/nope", null);
		assertSame(instance, pool.getRPX("test"));
	}
}
