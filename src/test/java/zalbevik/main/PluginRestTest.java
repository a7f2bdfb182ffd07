/*
 * Tests RESTConnector against PluginBase's local HTTP server. They cover how a plugin's urlBase,
 * params and placeholders build the request URL, how returnFormat and the model's JSON paths turn
 * a reply into rows of field maps, and which failures return null. Two tests load the plugin
 * through the editor's plugin folder; the others build a connector directly on a fresh editor.
 * Reply bodies are written with single quotes, which reply() turns into double quotes so they
 * parse as JSON.
 */
package zalbevik.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** P1: REST plugins through RESTConnector against a stand-in on 127.0.0.1. */
public class PluginRestTest extends PluginBase {
	/**
	 * Model for APIs of returnFormat 'one': reads $.km into the field "km". It is appended after
	 * each API's params.
	 */
	static final String ONE = "'returnFormat':'one','model':{'fields':[{'name':'km','path':'$.km'}]}";

	private RESTConnector connector(String plugin) throws Exception {
		return new RESTConnector(json(plugin), start(NoteEdit.class, null));
	}

	private void reply(String path, String body) {
		replies.put(path, body.replace('\'', '"'));
	}

	@Test
	public void editorsPluginSearchesAWordAndFetchesTheChosenRowsInfo() throws Exception {
		// Source "Eats" uses an API key, K1. Search takes one input named "Query term" through its
		// _INPUT_Query term_ placeholder, while Info puts its one input, "ID", into the URL path.
		NoteEdit editor = editorWithPlugin("{'sources':[{'sourceName':'Eats','sourceDes':'Places',"
				+ "'authMethod':'API key','apiKey':'K1'}],'apis':[{'apiName':'Search','numOfInput':1,"
				+ "'urlBase':'BASE/search?','params':[{'name':'q','value':'_INPUT_Query term_'},"
				+ "{'name':'key','value':'_API_KEY_'}],'returnFormat':'list','model':{'fields':["
				+ "{'name':'title','path':'$.results[*].name'},{'name':'id','path':'$.results[*].id'}]}},"
				+ "{'apiName':'Info','numOfInput':1,'urlBase':'BASE/info/_INPUT_ID_','params':[],"
				+ "'returnFormat':'one','model':{'fields':[{'name':'address','path':'$.place.address'},"
				+ "{'name':'fax','path':'$.place.fax'}]}}]}");
		reply("/search", "{'results':[{'name':'Pizza Roma','id':'p1'},{'name':'Pizza Nova','id':'p2'}]}");
		reply("/info/p2", "{'place':{'address':'1 Main St'}}");
		List<RESTConnector> plugins = ReflectionHelpers.getField(editor, "plugins");
		assertEquals(1, plugins.size());
		RESTConnector p = plugins.get(0);
		assertEquals("Eats", p.sourceName);

		// in() maps input names to values. The list paths $.results[*].name and $.results[*].id
		// are zipped row by row.
		ArrayList<HashMap<String, Object>> rows = p.api("Search", in("Query term", "pizza"));
		assertEquals("[{title=Pizza Roma, id=p1}, {title=Pizza Nova, id=p2}]", rows.toString());
		// Params follow the "?" of urlBase in declared order, and _API_KEY_ becomes the source's
		// key. The trailing space is the empty request body.
		assertEquals("GET /search?q=pizza&key=K1 ", requests.get(0));
		// a chosen row's id fetches its info: one row of all fields, an unreadable path as ""
		assertEquals("[{address=1 Main St, fax=}]", p.api("Info", in("ID", "p2")).toString());
	}

	@Test
	public void aPluginWithoutInfoIsALinkSourceAndTheEditorLivesOn() throws Exception {
		// A source without authentication and only a Search API, so the plugin has no Info call to
		// make.
		NoteEdit e = editorWithPlugin("{'sources':[{'sourceName':'Eats','authMethod':'none'}],'apis':[{'apiName':"
				+ "'Search','numOfInput':1,'urlBase':'BASE/s?','params':[{'name':'q','value':'_INPUT_Query term_'}],"
				+ "'returnFormat':'list','model':{'fields':[{'name':'title','path':'$.r[*].t'},{'name':'id','path':'$.r[*].id'}]}}]}");
		reply("/s", "{'r':[{'t':'Pizza Roma','id':'p1'}]}");
		Throwable[] crash = new Throwable[1];
		// A crash on a background thread would not fail the test by itself, so the default handler
		// records it.
		Thread.setDefaultUncaughtExceptionHandler((t, x) -> crash[0] = x);
		// The steps tap the body, link to the plugin, type "Pi", wait until the single search row
		// is offered, and pick it.
		tap(e, 0);
		linkTo(e, 1);
		type(e, "Pi");
		waitFor(() -> offers(e).equals(Arrays.asList("Pizza Roma")));
		pick(e, "Pizza");
		// the Info worker has ended
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getEnclosingClass() == NoteEdit.class));
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertNull(crash[0]);
		// The link URL is the source name and the picked row's id joined by "_spt_", set on the
		// span at the start of the body.
		assertEquals("Eats_spt_p1", body(e).getText().getSpans(0, 1, LinkObject.class)[0].getLinkURL());
	}

	@Test
	public void urlTakesInputsTheSourcesKeyAndParams() throws Exception {
		// Route uses sourceNum 1, the zero-based index of "Keyed". It takes two inputs in the path
		// and has placeholders in both urlBase and its params.
		RESTConnector c = connector("{'sources':[{'sourceName':'Open','authMethod':'none'},"
				+ "{'sourceName':'Keyed','authMethod':'API key','apiKey':'K2'}],'apis':["
				+ "{'apiName':'Route','sourceNum':1,'numOfInput':2,"
				+ "'urlBase':'BASE/r/_INPUT_from_/_INPUT_to_?k=_API_KEY_&t=_ACCESS_TOKEN_&','params':["
				+ "{'name':'mode','value':'car'},{'name':'via','value':'_INPUT_to_'},"
				+ "{'name':'key','value':'_API_KEY_'}]," + ONE + "},"
				+ "{'apiName':'Free','numOfInput':0,'urlBase':'BASE/free','params':[]," + ONE + "}]}");
		// With several sources, sourceName holds their names joined by ", ".
		assertEquals("Open, Keyed", c.sourceName);
		// Reply keys are matched against the decoded path, so the space is literal here.
		reply("/r/New York/Boston", "{'km':'306'}");
		reply("/free", "{'km':'1'}");
		assertEquals("[{km=306}]", c.api("Route", in("from", "New York", "to", "Boston")).toString());
		// The log shows the raw path, so the space appears as %20. The t param shows that
		// _ACCESS_TOKEN_ was filled with the API key for this source. The params follow urlBase's
		// own query, in order, and via takes the "to" input.
		assertEquals("GET /r/New%20York/Boston?k=K2&t=K2&mode=car&via=Boston&key=K2 ", requests.get(0));
		// a source without authentication needs no key
		assertEquals("[{km=1}]", c.api("Free", in()).toString());
	}

	@Test
	public void listFormatMapsEachPathFormIntoRows() throws Exception {
		// Path forms used: [*] spreads over all rows, [1] fills only row 1, [0,2] fills rows 0 and
		// 2, tags[0] takes each row's first tag, _INPUT_f_ is replaced by the input "f", and
		// $.total is not per row.
		RESTConnector c = connector("{'sources':[{'sourceName':'L','authMethod':'none'}],'apis':["
				+ "{'apiName':'L','numOfInput':1,'urlBase':'BASE/l','params':[],'returnFormat':'list',"
				+ "'model':{'fields':[{'name':'all','path':'$.r[*].name'},{'name':'second','path':'$.r[1].name'},"
				+ "{'name':'pick','path':'$.r[0,2].name'},{'name':'tag','path':'$.r[*].tags[0]'},"
				+ "{'name':'byInput','path':'$.r[*]._INPUT_f_'},{'name':'total','path':'$.total'}]}}]}");
		reply("/l", "{'total':'3 found','r':[{'name':'A','id':'a','tags':['x','y']},"
				+ "{'name':'B','id':'b','tags':['z']},{'name':'C','id':'c'}]}");
		// Worked result: row 0 has every field but "second", plus total, which only the first row
		// gets. Row 1 has second=B but no pick. Row 2 has no tags array, so tag is "".
		assertEquals("[{all=A, pick=A, tag=x, byInput=a, total=3 found}, {all=B, second=B, tag=z, byInput=b},"
				+ " {all=C, pick=C, tag=, byInput=c}]", c.api("L", in("f", "id")).toString());
	}

	@Test
	public void gapsInTheReplyGiveNoValueNotACrash() throws Exception {
		RESTConnector c = connector("{'sources':[{'sourceName':'G','authMethod':'none'}],'apis':["
				+ "{'apiName':'L','numOfInput':0,'urlBase':'BASE/g','params':[],'returnFormat':'list','model':{'fields':["
				+ "{'name':'total','path':'$.total'},{'name':'b','path':'$.r[*].a[0].b'},{'name':'c','path':'$.r[2].a'}]}},"
				+ "{'apiName':'O','numOfInput':0,'urlBase':'BASE/g','params':[]," + ONE.replace("$.km", "$.r[2].a") + "}]}");
		// Gaps in this reply: total is null, r[0] has no "a", and r[2] does not exist.
		reply("/g", "{'total':null,'r':[{'x':1},{'a':[{'b':'1'}]}]}");
		// A null total adds no key to any row. Row 0 gets b="" because r[0] has no "a". The field
		// "c", read from the missing r[2], is absent from both rows.
		assertEquals("[{b=}, {b=1}]", c.api("L", in()).toString());
		// In 'one' format a missing path gives "" rather than leaving the key out.
		assertEquals("[{km=}]", c.api("O", in()).toString());
	}

	@Test
	public void errorsGiveNull() throws Exception {
		// Source S says API key but has none. API A uses source T and puts its one input, p, into
		// the path.
		RESTConnector c = connector("{'sources':[{'sourceName':'S','authMethod':'API key'},"
				+ "{'sourceName':'T','authMethod':'API key','apiKey':'K'}],'apis':["
				+ "{'apiName':'NoKey','numOfInput':0,'urlBase':'BASE/a','params':[]," + ONE + "},"
				+ "{'apiName':'A','sourceNum':1,'numOfInput':1,'urlBase':'BASE/_INPUT_p_','params':[]," + ONE + "}]}");
		reply("/arr", "[{'km':'1'}]");
		// An unknown API name, a missing input and a missing key all give null before any request
		// is made, as the zero count below shows.
		assertNull(c.api("Nope", in()));
		assertNull(c.api("A", in()));
		assertNull(c.api("NoKey", in()));
		assertEquals(0, requests.size());
		// The server answers an unknown path with a 404, which gives null.
		assertNull(c.api("A", in("p", "gone")));
		// A reply whose top level is an array rather than an object also gives null.
		assertNull(c.api("A", in("p", "arr")));
		assertEquals(2, requests.size());
	}
}
