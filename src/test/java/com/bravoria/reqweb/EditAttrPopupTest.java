/*
 * Posts to the popup that edits requirement attributes and checks both its script answer and,
 * through the REST service, the project afterwards. Each test gets its own application copy and
 * admin login, while REST reads carry Basic credentials instead of relying on the session.
 */
package com.bravoria.reqweb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.bravoria.reqpro.rpx.RPXInstance;
import com.bravoria.reqpro.rpx.RPXPool;

/**
 * The attribute-edit popup control EditAttrPopup_Ctl.jsp, logged in through Login_Page.jsp, on a
 * copy of the sample project; changes are read back through the REST service.
 */
public class EditAttrPopupTest {

	private static final String page = "EditAttrPopup_Ctl.jsp";

	private WebAppFixture app;

	@BeforeEach
	void start() throws Exception {
		app = new WebAppFixture();
		assertEquals(200, app.postForm("Login_Page.jsp", "Project", "Sample", "UserID", "admin", "Password", "admin123").statusCode());
	}

	@AfterEach
	void stop() throws Exception {
		app.stop();
	}

	private String requirement(String key) throws Exception {
		// history=true makes the reply include revisions, so the revision label and reason can be
		// checked.
		return app.get("projectservice/service/Sample/requirement/" + key + "?history=true", "admin", "admin123").body();
	}

	private static void assertContains(String text, String... parts) {
		for (String part : parts) {
			assertTrue(text.contains(part), part + " not in " + text);
		}
	}

	@Test
	void changesTextListAttributeAndRevisionOfOneRequirement() throws Exception {
		// The attribute's value field is named by the attribute key, here 5, matching AttrKey 5.
		HttpResponse<String> resp = app.postForm(page, "AttrKey", "5", "RequirementKeys", "40", "Name", "Sign in", "Text", "The user signs in.",
				"5", "High", "RevLabel", "R2", "RevReason", "Reviewed");
		assertEquals(200, resp.statusCode(), resp.body());
		// The answer is a script that lists, for each requirement key, the cells to update, and it
		// reports zero errors.
		assertContains(resp.body(), "var oReqAttributesToUpdate = [[[\"ReqKey\",40],[null,null], [0,", "Sign in", "[2,\"\\x3Cspan id=\\\"Attr5_40\\\">High",
				"var iErrorCounter = 0;");
		assertContains(requirement("40"), "Name=\"Sign in\"", "FullText=\"The user signs in.\"", "LITxt=\"High\" LLbl=\"Priority\"",
				"Label=\"R2\" Number=\"2\" Reason=\"Reviewed\"");
	}

	@Test
	void movesEveryListedRequirementToThePackage() throws Exception {
		// AttrKey 0 with a PackageID moves the listed requirements; the keys are posted as 45,44,
		// while the next check expects 44 to come first.
		HttpResponse<String> resp = app.postForm(page, "AttrKey", "0", "RequirementKeys", "45,44", "PackageID", "2");
		assertContains(resp.body(), "[[\"ReqKey\",44],[1,", "[[\"ReqKey\",45],[1,", "Features");
		assertTrue(resp.body().indexOf("\"ReqKey\",44") < resp.body().indexOf("\"ReqKey\",45"), "moved requirements go in tag order");
		String features = app.get("projectservice/service/Sample/package/Features?elementtype=3", "admin", "admin123").body();
		assertContains(features, "Tag=\"UC1\"", "Tag=\"UC2\"");
	}

	@Test
	void unknownRequirementKeyIsAnErrorAndChangesNothing() throws Exception {
		Path project = app.webRoot.resolve("WEB-INF/projects/Sample/Sample.xml");
		byte[] before = Files.readAllBytes(project);
		HttpResponse<String> resp = app.postForm(page, "AttrKey", "5", "RequirementKeys", "40,999", "5", "Low");
		// The second key does not exist, so the whole post fails with 500.
		assertEquals(500, resp.statusCode());
		assertContains(resp.body(), "The requirement does not exist");
		// The project file must be byte-identical, so the valid key 40 was not changed either.
		assertTrue(java.util.Arrays.equals(before, Files.readAllBytes(project)));
	}

	@Test
	void emptyKeyListGivesTheInstanceBack() throws Exception {
		// Takes one instance from the sample project's pool and releases it; assertSame then
		// checks that, after a post with an empty key list, the pool hands out that same instance
		// again.
		RPXPool pool = app.pool();
		RPXInstance instance = pool.getRPX("test");
		pool.releaseRPX(instance, "test");
		assertEquals(200, app.postForm(page, "AttrKey", "5", "RequirementKeys", "").statusCode());
		assertSame(instance, pool.getRPX("test"));
	}
}
