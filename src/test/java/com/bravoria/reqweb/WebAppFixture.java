/*
 * Gives each test a running Tomcat that serves the web application from a throwaway copy of its
 * files, plus helpers to call it over HTTP and to reach its automation pool. The constructor
 * copies the files, starts the server through Launcher and builds the base URL from the port the
 * connector actually got; stop must be called after use. All requests share one client, whose
 * cookie manager carries the session from a login to later calls.
 */
package com.bravoria.reqweb;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.stream.Stream;

import javax.servlet.ServletContext;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import com.bravoria.reqpro.rpx.RPXPool;
import com.bravoria.reqpro.rpx.RPXPoolManager;
import com.bravoria.reqweb.webclasses.BeanLogin;

/**
 * Starts the web application, as the launcher does, on a copy of src/main/webapp (so the sample
 * project can be changed) and sends it HTTP requests. One client keeps the session cookie.
 */
public class WebAppFixture {

	public final Path webRoot;
	public final Tomcat tomcat;
	public final String base;
	public final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	public WebAppFixture() throws Exception {
		webRoot = Files.createTempDirectory("reqweb-webapp");
		Path source = Paths.get("src/main/webapp");
		try (Stream<Path> files = Files.walk(source)) {
			// Files.walk lists a directory before its contents, so each directory exists before
			// files are copied into it.
			for (Path file : (Iterable<Path>) files::iterator) {
				// The relative path is turned into text before resolving, so it joins webRoot as a
				// plain path string.
				Path target = webRoot.resolve(source.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target);
				}
			}
		}
		tomcat = Launcher.start(webRoot.toString(), 0);
		// getLocalPort returns the port the connector is bound to, and the base URL must use that
		// port.
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/reqweb/";
	}

	public void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	/** The application's pool of automation instances of the sample project. */
	public RPXPool pool() {
		// The pool is found through servlet-context attributes of the /reqweb context: the login
		// bean maps the project name to its path, and the pool manager maps that path to its pool.
		ServletContext context = ((Context) tomcat.getHost().findChild("/reqweb")).getServletContext();
		String path = ((BeanLogin) context.getAttribute("p_bnLogin")).getProjPathFromProjName("Sample");
		return ((RPXPoolManager) context.getAttribute("s_bnRPXPoolMgr")).getRPXPool(path);
	}

	/** A request to a path below /reqweb/, with Basic credentials when user is not null. */
	public HttpResponse<String> send(String method, String path, String user, String password, String body) throws IOException, InterruptedException {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
		if (user != null) {
			// Basic credentials are user:password as UTF-8 bytes, Base64-encoded.
			String auth = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
			request.header("Authorization", "Basic " + auth);
		}
		// A null body sends the request without a body, as GET and DELETE calls need.
		request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	public HttpResponse<String> get(String path, String user, String password) throws IOException, InterruptedException {
		return send("GET", path, user, password, null);
	}

	/** A form post (application/x-www-form-urlencoded) of name, value pairs. */
	public HttpResponse<String> postForm(String path, String... pairs) throws IOException, InterruptedException {
		StringBuilder form = new StringBuilder();
		// Arguments are name, value pairs, and an odd count makes pairs[i + 1] throw; for example,
		// Name, Sign in, 5, High becomes Name=Sign+in&5=High.
		for (int i = 0; i < pairs.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(java.net.URLEncoder.encode(pairs[i], StandardCharsets.UTF_8))
					.append('=').append(java.net.URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
		}
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
		return client.send(request, HttpResponse.BodyHandlers.ofString());
	}
}
