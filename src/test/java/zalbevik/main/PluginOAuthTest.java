/*
 * Tests that a plugin source whose authMethod is OAuth signs in through OAuthDialog, and that
 * RESTConnector then sends the access token it got to the plugin's API. Each test fills EXTRA in
 * the PLUGIN template with optional source keys, then acts as the browser by passing redirect URLs
 * to the dialog's WebViewClient. The local HTTP server from PluginBase answers /token and /me from
 * the replies map and logs each request in order, so in the happy paths requests.get(0) is the
 * token exchange and requests.get(1) the first API call. Further tests cover a stored sign-in that
 * outlives a database close, a refused token, a form-encoded token reply, access denial, and
 * errors reported to the dialog listener.
 */
package zalbevik.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** P2: an OAuth source signs in through OAuthDialog; the token stand-in is on 127.0.0.1. */
public class PluginOAuthTest extends PluginBase {
	/**
	 * One OAuth source "Cal" and one API "Me" with no inputs. Its access_token param holds the
	 * _ACCESS_TOKEN_ placeholder, and its model reads $.name into the field "name". Every test
	 * replaces EXTRA, either with "" or with extra source keys such as scope, state or
	 * tokenContentFormat; json() then turns BASE into the local server's address.
	 */
	static final String PLUGIN = "{'sources':[{'sourceName':'Cal','authMethod':'OAuth','clientId':'cid',"
			+ "'clientSecret':'sec','redirectUri':'BASE/cb','authUrl':'BASE/auth','tokenUrl':'BASE/token'"
			+ "EXTRA}],'apis':[{'apiName':'Me','numOfInput':0,'urlBase':'BASE/me?','params':[{'name':"
			+ "'access_token','value':'_ACCESS_TOKEN_'}],'returnFormat':'one','model':{'fields':["
			+ "{'name':'name','path':'$.name'}]}}]}";

	/**
	 * The dialog caught by the last redirect() call, kept so that later asserts can check that no
	 * new dialog was shown.
	 */
	private OAuthDialog dialog;

	/** The device browser's part: the dialog's web view reaches the redirect URI. */
	private void redirect(String query) {
		dialog = (OAuthDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The web view is a private field read by reflection, so renaming mWebView breaks every
		// test here.
		WebView w = ReflectionHelpers.getField(dialog, "mWebView");
		// A page start under base + "/cb" is the end of sign-in; the query carries code, state or
		// error as an OAuth server would append them, and the dialog must close afterwards.
		shadowOf(w).getWebViewClient().onPageStarted(w, base + "/cb?" + query, null);
		// Runs the work posted to the main looper, such as the dismiss, before the asserts.
		idle();
		assertFalse(dialog.isShowing());
		assertSame(dialog, ShadowDialog.getLatestDialog()); // and no "Loading..." spinner after it
	}

	/**
	 * Polls the API until it gives a result, because the token may not be stored yet when
	 * redirect() returns. It then checks the exact log: first a POST to /token, then a GET of /me
	 * with the token as its only param and an empty body, which is the trailing space.
	 */
	private void signedInAs(RESTConnector c, String token) throws Exception {
		replies.put("/me", "{\"name\":\"Ann\"}");
		// A one-slot array lets the lambda hand back the result, since a lambda can only capture
		// effectively final locals.
		Object[] r = new Object[1];
		waitFor(() -> (r[0] = c.api("Me", PluginBase.in())) != null);
		// With returnFormat 'one' the reply becomes a list that holds a single map.
		assertEquals("[{name=Ann}]", String.valueOf(r[0]));
		assertTrue(requests.get(0), requests.get(0).startsWith("POST /token "));
		assertEquals("GET /me?access_token=" + token + " ", requests.get(1));
	}

	/**
	 * Starting the editor with this plugin file opens the sign-in dialog at once, which is why the
	 * latest dialog is read right after.
	 */
	@Test
	public void editorsPluginSignsInAndUsesTheToken() throws Exception {
		NoteEdit editor = editorWithPlugin(PLUGIN.replace("EXTRA", ",'scope':'read','state':'s1'"));
		List<RESTConnector> plugins = ReflectionHelpers.getField(editor, "plugins");
		RESTConnector c = plugins.get(0);
		WebView w = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "mWebView");
		// Splitting on "?" and "&" leaves the auth URL first and the params after it. Sorting from
		// index 1 makes the check independent of param order.
		String[] url = shadowOf(w).getLastLoadedUrl().split("[?&]");
		Arrays.sort(url, 1, url.length);
		// URLEncoder percent-encodes the ":" and "/" of the redirect URI.
		assertEquals(Arrays.asList(base + "/auth", "client_id=cid", "redirect_uri="
				+ java.net.URLEncoder.encode(base + "/cb", "UTF-8"), "response_type=code", "scope=read",
				"state=s1"), Arrays.asList(url));
		// No token exists before sign-in, so the API call returns null.
		assertNull(c.api("Me", in()));

		replies.put("/token", "{\"access_token\":\"T1\",\"token_type\":\"bearer\"}");
		redirect("code=C0DE&state=s1");
		signedInAs(c, "T1");
		// requests.get(0) is the "POST /token" line with the form body after it. Each grant
		// parameter must appear in it, in any order.
		String body = requests.get(0);
		for (String p : new String[] {"code=C0DE", "grant_type=authorization_code", "client_id=cid",
				"client_secret=sec"})
			assertTrue(body, body.contains(p));
	}

	@Test
	public void signInIsKeptUntilTheTokenIsRefused() throws Exception {
		// The model becomes a list over $.me[*], and the refusal reply below nests its error under
		// "me".
		String plugin = PLUGIN.replace("EXTRA", "").replace("'one'", "'list'").replace("$.name", "$.me[*]");
		replies.put("/token", "{\"access_token\":\"T1\"}");
		editorWithPlugin(plugin);
		redirect("code=C1");
		// The token is stored asynchronously under source "Cal", so the test waits for it before
		// closing the database.
		waitFor(() -> app.getDatabaseProxy().fetchOAuthInfoObject("Cal", "Cal") != null);
		app.getDatabaseProxy().close(); // as the database service does when it stops
		// A second editor must find the stored sign-in after the close; assertSame on the next
		// line shows that it opened no new dialog.
		List<RESTConnector> plugins = ReflectionHelpers.getField(editorWithPlugin(plugin), "plugins");
		assertSame(dialog, ShadowDialog.getLatestDialog());
		replies.put("/me", "{\"me\":{\"error\":\"invalid_token\"}}");
		Object[] r = {""};
		// join() makes sure the call and its request have finished, and that r[0] is visible,
		// before the asserts.
		Thread t = new Thread(() -> r[0] = plugins.get(0).api("Me", in())); // a worker, as the editor asks
		t.start();
		t.join();
		assertNull(r[0]);
		assertEquals("GET /me?access_token=T1 ", requests.get(1));
		// Lets anything the worker posted to the main looper run before the next call.
		idle();
		assertNull(plugins.get(0).api("Me", in())); // the refused token is not sent again
		// Only the token POST and the one refused GET were sent; the second api call made no
		// request.
		assertEquals(2, requests.size());
		replies.put("/token", "{\"access_token\":\"T2\"}");
		// redirect() asserts that the latest dialog is showing, so the refused token must have
		// brought a sign-in dialog back. The new code then stores T2 over T1.
		redirect("code=C2");
		waitFor(() -> "T2".equals(app.getDatabaseProxy().fetchOAuthInfoObject("Cal", "Cal").getAccessToken()));
	}

	@Test
	public void formEncodedTokenReply() throws Exception {
		// Building the connector on a fresh editor shows the sign-in dialog, which redirect() then
		// picks up. The token reply below starts with "access_token=", so PluginBase sends it
		// form-encoded.
		RESTConnector c = new RESTConnector(json(PLUGIN.replace("EXTRA",
				",'tokenContentFormat':'application/x-www-form-urlencoded'")), start(NoteEdit.class, null));
		replies.put("/token", "access_token=T2&token_type=bearer");
		redirect("code=C2");
		signedInAs(c, "T2");
	}

	@Test
	public void accessDeniedAsksNoToken() throws Exception {
		RESTConnector c = new RESTConnector(json(PLUGIN.replace("EXTRA", "")), start(NoteEdit.class, null));
		WebView w = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "mWebView");
		// A source with neither scope nor state puts neither param in the auth URL.
		assertFalse(shadowOf(w).getLastLoadedUrl().matches(".*(scope|state)=.*"));
		replies.put("/token", "{\"access_token\":\"T3\"}");
		redirect("error=access_denied&error_description=no");
		// The sleep and idle() give any background token request time to arrive, so that the check
		// for zero requests means something.
		Thread.sleep(100);
		idle();
		assertEquals(0, requests.size());
		assertNull(c.api("Me", in()));
	}

	@Test
	public void aFailedSignInIsAnErrorToTheListenerAndLeavesNoSpinner() throws Exception {
		List<String> heard = new ArrayList<String>();
		GenericDialogListener l = new GenericDialogListener() {
			@Override
			public void onComplete(Bundle values) {
				heard.add("complete");
			}
			@Override
			public void onError(String e) {
				heard.add(e);
			}
		};
		NoteEdit e = start(NoteEdit.class, null);
		// Built directly with an auth URL, source name, redirect URI and listener, without any
		// plugin.
		OAuthDialog d = new OAuthDialog(e, base + "/auth", "Cal", base + "/cb", l);
		d.show();
		WebView w = ReflectionHelpers.getField(d, "mWebView");
		shadowOf(w).getWebViewClient().onPageStarted(w, base + "/auth", null);
		// Starting a page load shows a loading spinner, which becomes the latest dialog.
		Dialog spinner = ShadowDialog.getLatestDialog();
		// A connect error must reach onError with its description and close both the spinner and
		// the dialog.
		shadowOf(w).getWebViewClient().onReceivedError(w, WebViewClient.ERROR_CONNECT, "no network", base + "/auth");
		idle();
		assertFalse(spinner.isShowing() || d.isShowing());
		// An error param on the redirect URI is passed to onError as its value, "server_error".
		shadowOf(w).getWebViewClient().onPageStarted(w, base + "/cb?error=server_error", null);
		// a redirect URI of the app's own scheme
		d = new OAuthDialog(e, base + "/auth", "Cal", "zalbevik://cb", l);
		d.show();
		w = ReflectionHelpers.getField(d, "mWebView");
		// A redirect URI with the app's own scheme cannot be opened as a java.net.URL, and the
		// exception text reaches onError.
		shadowOf(w).getWebViewClient().onPageStarted(w, "zalbevik://cb?code=C", null);
		// The listener heard three errors in this order and no onComplete.
		assertEquals(Arrays.asList("no network", "server_error",
				"java.net.MalformedURLException: unknown protocol: zalbevik"), heard);
	}
}
