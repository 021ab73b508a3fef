/*
 * Checks that both pages send a visitor without a valid login back to the login page, and that
 * only correct credentials change this. Each test gets a new application copy, whose client keeps
 * the session cookie across calls.
 */
package com.bravoria.reqweb;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Login_Page.jsp, and the pages' own check of the session's login. */
public class LoginTest {

	private WebAppFixture app;

	@BeforeEach
	void start() throws Exception {
		app = new WebAppFixture();
	}

	@AfterEach
	void stop() throws Exception {
		app.stop();
	}

	private void assertSentToLogin(boolean expected) throws Exception {
		for (String page : new String[] { "DocSynchronize_Page.jsp", "EditAttrPopup_Ctl.jsp" }) {
			String body = app.get(page, null, null).body();
			// When expected is true, each page must answer with the redirect script; when it is
			// false, neither page may.
			assertTrue(expected == body.contains("location.href='Login_Page.jsp"), page + ": " + body);
		}
	}

	@Test
	void pagesOpenAfterLogin() throws Exception {
		String body = app.postForm("Login_Page.jsp", "Project", "Sample", "UserID", "jane", "Password", "jane123").body();
		assertTrue(body.contains("Logged in as jane."), body);
		assertSentToLogin(false);
	}

	@Test
	void wrongPasswordStaysLoggedOut() throws Exception {
		assertSentToLogin(true);
		// jane with admin's password must fail, and the pages must still redirect afterwards.
		String body = app.postForm("Login_Page.jsp", "Project", "Sample", "UserID", "jane", "Password", "admin123").body();
		assertTrue(body.contains("The user name or password is not valid for project Sample"), body);
		assertFalse(body.contains("Logged in as"), body);
		assertSentToLogin(true);
	}
}
