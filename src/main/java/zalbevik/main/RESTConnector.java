/*
 * Builds and runs HTTP GET calls to REST services described by a plugin JSON object, and turns
 * each JSON reply into a list of rows of named values. The constructor reads the plugin's sources
 * into two parallel lists, holding one auth method and one key or token per source index. For an
 * OAuth source with no stored token it calls setTokens, whose sign-in dialog and token-request
 * thread report back through mHandlerPlugin; the handler fills the slot and stores the token. api
 * looks up an API entry and refuses to run while its source's slot is empty; otherwise it fills
 * the URL template, fetches the reply and reads fields by JsonPath or by walking the JSON by hand.
 * A token error in a reply clears the slot and posts setTokens again on the handler's thread.
 */
package zalbevik.main;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jayway.jsonpath.InvalidPathException;
import com.jayway.jsonpath.JsonPath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.smartam.leeloo.client.OAuthClient;
import net.smartam.leeloo.client.URLConnectionClient;
import net.smartam.leeloo.client.request.OAuthClientRequest;
import net.smartam.leeloo.client.response.GitHubTokenResponse;
import net.smartam.leeloo.client.response.OAuthAccessTokenResponse;
import net.smartam.leeloo.client.response.OAuthJSONAccessTokenResponse;
import net.smartam.leeloo.common.exception.OAuthProblemException;
import net.smartam.leeloo.common.exception.OAuthSystemException;
import net.smartam.leeloo.common.message.types.GrantType;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RESTConnector {

	private static final String LOG_TAG = "RESTConnector";

	private static final String RETURN_TYPE_JSON = "JSON";
	
	/**
	 * Nothing reassigns this private field, so api always parses the reply as a JSON object.
	 */
	private String returnType = RETURN_TYPE_JSON;
	/**
	 * Comma-joined lists of every source's sourceDes and sourceName, built by the constructor; the
	 * joined sourceName also keys stored OAuth tokens, together with the single source's own name.
	 */
	public String sourceDes = "";
	public String sourceName = "";

	/**
	 * Parallel to the plugin's sources array. Index i holds source i's authMethod and, in
	 * key_token, its API key, its access token, or an empty string while none is known. api uses
	 * an API entry's sourceNum as the index into both.
	 */
	private ArrayList<String> authType = new ArrayList<String>();
	private ArrayList<String> key_token = new ArrayList<String>();

	/**
	 * Placeholders replaced in urlBase, param values and model paths; an input placeholder is
	 * followed by a parameter name ended by an underscore, as in _INPUT_city_.
	 */
	private final String PARAM_API_KEY = "_API_KEY_";
	private final String PARAM_ACCESS_TOKEN = "_ACCESS_TOKEN_";
	private final String PARAM_INPUT = "_INPUT_";

	private final String AUTH_TYPE_KEY = "API key";
	private final String AUTH_TYPE_OAUTH = "OAuth";
	private final String AUTH_TYPE_NONE = "none";

	private JSONObject pluginObject;
	private Context context;


	/**
	 * Must be built on a thread with a Looper, because mHandlerPlugin binds to the constructing
	 * thread and a sign-in dialog may be shown from here. A JSONException, such as a missing
	 * sources array, is only printed and leaves the lists filled as far as they got.
	 */
	public RESTConnector(JSONObject plugin,Context context)
	{
		
		try {
			pluginObject = plugin;
			this.context = context;
			
			sourceDes = "";
			sourceName = "";
			JSONArray sourceArray = pluginObject.getJSONArray("sources");
			for (int i = 0; i < sourceArray.length(); i++)
			{
				JSONObject sourceObj = sourceArray.getJSONObject(i);
				
				// The separator is added only after the first value, so sources named A and B give
				// "A, B".
				if (this.sourceDes.length() > 0)
					this.sourceDes += ", ";
				this.sourceDes += sourceObj.optString("sourceDes");
				
				if (this.sourceName.length() > 0)
					this.sourceName += ", ";
				this.sourceName += sourceObj.optString("sourceName");
				
				Log.d(LOG_TAG,"sourceDes="+this.sourceDes+", sourceName="+this.sourceName);
				
				// optString gives an empty string for a missing authMethod, which then falls to
				// the unsupported branch below.
				this.authType.add(sourceObj.optString("authMethod"));

				if(this.authType.get(i).equals(this.AUTH_TYPE_KEY))
				{
					this.key_token.add(sourceObj.optString("apiKey"));
				}
				else if(this.authType.get(i).equals(this.AUTH_TYPE_OAUTH))
				{
					// The token, stored or from a sign-in (below, once every source name is read),
					// overwrites key_token at this index. The empty slot added below is what it
					// replaces, so authType and key_token must keep one entry per source, in source order.
					this.key_token.add("");
				}
				else if(this.authType.get(i).equals(this.AUTH_TYPE_NONE))
				{
					this.key_token.add("");
				}
				else
				{
					// The empty slot still keeps key_token aligned with authType; api then refuses
					// this source, because its slot is empty and its method is not none.
					this.key_token.add("");
					Log.e(LOG_TAG,"auth_type \""+this.authType+"\" is not supported. Sorry.");
					continue;

				}	
			}
			
			// A token is stored under the plugin's name (all its source names) and the source's name.
			for (int i = 0; i < this.authType.size(); i++)
			{
				if(this.authType.get(i).equals(this.AUTH_TYPE_OAUTH))
				{
					Log.d(LOG_TAG,"fetch info objects");
					OAuthInfoObject info = ((MyApp) context.getApplicationContext()).getDatabaseProxy()
							.fetchOAuthInfoObject(this.sourceName, sourceArray.getJSONObject(i).optString("sourceName"));
					// A stored token is used as is. Without one, setTokens shows a sign-in dialog
					// and the token arrives later through mHandlerPlugin, so api fails for this
					// source until then.
					if (info != null)
						this.key_token.set(i, info.getAccessToken());
					else
					{
						Log.d(LOG_TAG,"didn't find info object in the db, run set tokens");
						setTokens(i);
					}
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Runs the OAuth authorization-code flow for one source: it builds the authorization URL and
	 * shows OAuthDialog, and when a code comes back it exchanges the code for a token on a new
	 * thread. clientId, redirectUri and authUrl are required, and a missing one logs and returns;
	 * tokenUrl, clientSecret, scope and state are optional and stay null when absent. The method
	 * returns before the token exists; the token reaches key_token only through mHandlerPlugin.
	 */
	private void setTokens(final int sourceIndex)
	{
		try {
			final JSONObject object = pluginObject.getJSONArray("sources").getJSONObject(sourceIndex);

			String client_id;
			String callback_uri;
			String authUrl;
			try {
				client_id = object.getString("clientId");
				callback_uri = object.getString("redirectUri");
				authUrl = object.getString("authUrl");
			} catch (JSONException e) {
				Log.e(LOG_TAG, e.getMessage());
				return;
			}
			
			// tl and sc are copied into final locals so that the listener and the threads below
			// can capture them.
			String tl = null;
			try {
				tl = object.getString("tokenUrl");
			} catch (JSONException e) {
				
			}
			final String tokenUrl = tl;
			
			String sc = null;
			try {
				sc = object.getString("clientSecret");
			} catch (JSONException e) {
				
			}
			final String client_secret = sc;
			
			String response_type = "code"; 
			
			String scope = null;
			try {
				scope = object.getString("scope");
			} catch (JSONException e) {
				
			}
			
			String state = null;
			try {
				state = object.getString("state");
			} catch (JSONException e) {
				
			}

			String authFullUrl = null;
			try {
				
				OAuthClientRequest.AuthenticationRequestBuilder ob = OAuthClientRequest.authorizationLocation(authUrl);
				ob.setResponseType(response_type);
				ob.setClientId(client_id);
				ob.setRedirectURI(callback_uri);
				
				if (scope != null)
					ob.setScope(scope);
				if (state != null)
					ob.setState(state);
				
				// If building fails, authFullUrl stays null and no dialog is shown, so this
				// source's slot stays empty.
				authFullUrl = ob.buildQueryMessage().getLocationUri();
				
			} catch (OAuthSystemException e1) {
				e1.printStackTrace();
			}
			
			Log.d(LOG_TAG, "authFullUrl="+authFullUrl);
			
			if (authFullUrl != null) {
				GenericDialogListener dialogListener = new GenericDialogListener() {
					@Override
					public void onComplete(Bundle values) {
						Log.d(LOG_TAG, "onComplete->"+values);

						// Without a code, no token request is made and the slot stays empty; the
						// error fields are only logged.
						if (values.getString("code") == null) {
							Log.e(LOG_TAG,"Error: cannot retrive authorization code");
							Log.e(LOG_TAG,"error code: "+values.getString("error")+", error description: "+values.getString("error_description"));
							return;
						}
							
						// The token endpoint's reply format picks the parser below:
						// application/x-www-form-urlencoded uses GitHubTokenResponse and anything
						// else the JSON response type. It defaults to application/json when
						// tokenContentFormat is absent.
						String content_type = "application/json";
						try {
							content_type = object.getString("tokenContentFormat");
						} catch (JSONException e) {
							
						}
									
						OAuthClientRequest tokenRequest = null;
						try {
							
							OAuthClientRequest.TokenRequestBuilder ob = OAuthClientRequest.tokenLocation(tokenUrl);
							ob.setGrantType(GrantType.AUTHORIZATION_CODE);
							ob.setClientId(client_id);
							ob.setRedirectURI(callback_uri);
							ob.setCode(values.getString("code"));
							
							if (client_secret != null)
								ob.setClientSecret(client_secret);
							
							// buildBodyMessage puts the grant parameters in the request body
							// rather than in the URL query.
							tokenRequest = ob.buildBodyMessage();
							
						} catch (OAuthSystemException e1) {
							e1.printStackTrace();
						}

						final OAuthClientRequest tokenR = tokenRequest;
						
						if(tokenR!= null)
						{
							final OAuthClient oAuthClient = new OAuthClient(new URLConnectionClient());
							Log.d(LOG_TAG, "content_type="+content_type);
							if(content_type.equals("application/x-www-form-urlencoded"))
							{
							
								// The token request is network I/O, so it runs on its own thread
								// and hands the response to mHandlerPlugin. arg1 carries the
								// source index and arg2 the parser kind, 1 for the form-encoded
								// type. On an OAuth exception obj stays null and the handler
								// ignores the message.
								Thread t = new Thread(new Runnable(){

									@Override
									public void run() {
										Message msg = mHandlerPlugin
												.obtainMessage();

										try {
											msg.obj = oAuthClient.accessToken(tokenR, GitHubTokenResponse.class);
											msg.arg1 = sourceIndex;
											msg.arg2 = 1;
										} catch (OAuthSystemException e) {
											e.printStackTrace();
										} catch (OAuthProblemException e) {
											e.printStackTrace();
										}

										mHandlerPlugin.sendMessage(msg);
									}

								});
								t.start();
							}
							else
							{
								// Same as above, but with the JSON response type, marked by arg2 =
								// 0.
								Thread t = new Thread(new Runnable(){

									@Override
									public void run() {
										Message msg = mHandlerPlugin
												.obtainMessage();

										try {
											msg.obj = oAuthClient.accessToken(tokenR);
											msg.arg1 = sourceIndex;
											msg.arg2 = 0;
										} catch (OAuthSystemException e) {
											e.printStackTrace();
										} catch (OAuthProblemException e) {
											e.printStackTrace();
										}

										mHandlerPlugin.sendMessage(msg);
									}

								});
								t.start();
							}
						}
					}
				};
					
				OAuthDialog dialog = new OAuthDialog(context,authFullUrl,
						this.sourceName,
						callback_uri,
						dialogListener);
					
				dialog.show();
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(LOG_TAG,"Error: cannot parse the auth_params from the configuration file");
		}
		
	}
	
	/**
	 * Created by the no-argument Handler constructor during field initialisation, which runs
	 * before the constructor body. It therefore exists when the constructor calls setTokens, and
	 * it handles messages on the constructing thread's Looper. It is the only place a fetched
	 * token enters key_token and the database.
	 */
	final Handler mHandlerPlugin = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null) {
				int index = msg.arg1;
				OAuthAccessTokenResponse ob;
				// arg2 tells which response class the worker thread requested, so the cast matches
				// the object's type.
				if (msg.arg2 == 1) {
					ob = (GitHubTokenResponse) msg.obj;
				} else
					ob = (OAuthJSONAccessTokenResponse) msg.obj;
				
				if(ob != null)
				{
					if(ob.getAccessToken()!= null)
					{
						// The access and refresh tokens are stored under the joined sourceName and
						// this source's own name, the same pair the constructor looks up, so a
						// later connector for this plugin finds them.
						key_token.set(index, ob.getAccessToken());
						((MyApp) context.getApplicationContext()).getDatabaseProxy().storeOAuthInfoObject(new OAuthInfoObject(sourceName,
								pluginObject.optJSONArray("sources").optJSONObject(index).optString("sourceName"), ob.getAccessToken(), ob.getRefreshToken()));
						Log.d(LOG_TAG, "access_token received");
					}
					else
					{
						// A reply without an access token leaves the slot empty; only its error
						// parameter and the reply itself are logged.
						Log.e(LOG_TAG,"Error: token request failed, error code '"+ob.getParam("error")+"'");
						Log.e(LOG_TAG,"print out the whole response body: "+ob.toString());
					}
				}
			}
		}

	};

	/**
	 * Returns one map per result row, or null on a lookup, URL, network or reply-format failure.
	 * parameters must hold exactly numOfInput entries, keyed by the names that follow the _INPUT_
	 * placeholders.
	 */
	public ArrayList<HashMap<String,Object>> api(String apiName, Map<String,String>parameters) {

		JSONObject apiObject = null;

		int sourceNum = -1;
		try {
			JSONArray apis = pluginObject.getJSONArray("apis");
			for(int i=0; i<apis.length(); i++)
			{
				if(apiName.equals(apis.getJSONObject(i).getString("apiName")))
				{
					apiObject = apis.getJSONObject(i);
					// optInt gives 0 when sourceNum is absent, so such an entry uses the first
					// source.
					sourceNum = apiObject.optInt("sourceNum");
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if(apiObject == null)
		{
			Log.e(LOG_TAG,"no matching api name");
			return null;
		}
		else if("".equals(this.key_token.get(sourceNum)) && (!this.authType.get(sourceNum).equals(this.AUTH_TYPE_NONE)))
		{
			// Reached while an OAuth token is still being fetched or was cleared after a token
			// error, for an unsupported method, or for an API key source with an empty apiKey.
			Log.e(LOG_TAG,"missing authentication parameter - key or accessToken");
			return null;
		}
		
		String url = "";
		
		try {

			// Only the sizes are compared. The names are not checked, and a name missing from
			// parameters is concatenated as the text null.
			if(apiObject.optInt("numOfInput") != parameters.size())
			{
				Log.e(LOG_TAG,"incorrect number of input");
				return null;
			}
			url = apiObject.getString("urlBase");
			
			// add input
			if(url.contains(this.PARAM_INPUT))
			{
				// Splitting on _INPUT_ leaves each later piece starting with a parameter name
				// ended by its first underscore; that name is replaced by its value and the
				// underscore is dropped. For example, a/_INPUT_q_/b with q=cat gives the pieces a/
				// and q_/b, then a/cat/b. A piece with no underscore is appended unchanged.
				String[] url_split = url.split(this.PARAM_INPUT);
				url = url_split[0];
				for(int t=1; t<url_split.length; t++)
				{
					for(int l=0; l<url_split[t].length(); l++)
					{
						if(url_split[t].charAt(l)=='_')
						{
							String s = url_split[t].substring(0, l);
							url_split[t] = parameters.get(s) + url_split[t].substring(l+1);
							break;
						}
					}
					url += url_split[t];
				}
			}
			if(url.contains(this.PARAM_API_KEY))
			{
				url = url.replace(this.PARAM_API_KEY, this.key_token.get(sourceNum));
			}
			if(url.contains(this.PARAM_ACCESS_TOKEN))
			{
				url = url.replace(this.PARAM_ACCESS_TOKEN, this.key_token.get(sourceNum));
			}
			
			// add api params
			JSONArray attr = apiObject.getJSONArray("params");
			// Params are appended as name=value pairs joined by &, with nothing added before the
			// first pair, so urlBase must already end with the separator it needs.
			for(int i=0; i<attr.length(); i++)
			{
				url += attr.getJSONObject(i).getString("name");
				url += "=";

				String s = attr.getJSONObject(i).getString("value");
			
				// A value that is exactly a key or token placeholder becomes the source's key or
				// token. An input value such as _INPUT_city_ has its 7-character prefix and its
				// last character cut, which gives the name city.
				if (s.equals(this.PARAM_API_KEY) || s.equals(this.PARAM_ACCESS_TOKEN))
					url += this.key_token.get(sourceNum);
				else {
					if (s.contains(this.PARAM_INPUT)) {
						url += parameters.get(s.substring(
										this.PARAM_INPUT.length(), s.length() - 1));
					} else {
						url += s;
					}
				}

				if(i != attr.length()-1)
					url += "&";
			}
			
			// encode spaces
			url = url.replace(" ", "%20");
				
			Log.d(LOG_TAG, "API request URL: "+url);
		} catch (JSONException e) {
			Log.e(LOG_TAG,"Error: can't form a request url using the JSON configuration file");
			e.printStackTrace();
			return null;
		}

		ArrayList<HashMap<String,Object>> result = new ArrayList<HashMap<String,Object>>();
		
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		// BasicResponseHandler returns the body as a string and throws for a status of 300 or
		// above, so an HTTP error status takes the ClientProtocolException path and returns null.
		ResponseHandler<String> responseHandler = new BasicResponseHandler();

		String responseBody = null;
		try {
			responseBody = client.execute(get, responseHandler);
		} catch (ClientProtocolException e) {
			Log.e(LOG_TAG,"Error: can't connect to Internet");
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			Log.e(LOG_TAG,"Error: can't connect to Internet");
			e.printStackTrace();
			return null;
		} finally {
			// Each call makes a new client, and this shuts its connections down whether the
			// request succeeded or failed.
			client.getConnectionManager().shutdown();
		}
		
		if(this.returnType.equals(this.RETURN_TYPE_JSON))
		{
			JSONObject jsonObject = null;
			
			try {
				// The reply must be a JSON object at the top level; a top-level array fails here
				// and the call returns null, even though JsonPath below reads the raw body string.
				jsonObject = new JSONObject(responseBody);
			} catch (JSONException e) {
				Log.e(LOG_TAG,"Error: the return format is not in the format specified in the configuration file (JSON)");
				e.printStackTrace();
				return null;
			}
			
			try {
				
				JSONArray fields = apiObject.getJSONObject("model").getJSONArray("fields");
				
				// In list format a field can spread over several rows, chosen by the array index
				// in its path; any other format gives a single row.
				if (apiObject.getString("returnFormat").equals("list")) {  // input could be an array
					for (int i = 0; i < fields.length(); i++)
					{
						String name = fields.getJSONObject(i).optString("name");
						String path = fields.getJSONObject(i).optString("path");
						
						// Uses the same underscore-ended name substitution as the URL, so a path
						// can take parts of itself from the inputs.
						if (path.contains(this.PARAM_INPUT)) {
							String[] path_split = path.split(this.PARAM_INPUT);
							path = path_split[0];
							for(int t=1; t<path_split.length; t++)
							{
								for(int l=0; l<path_split[t].length(); l++)
								{
									if(path_split[t].charAt(l)=='_')
									{
										String s = path_split[t].substring(0, l);
										path_split[t] = parameters.get(s) + path_split[t].substring(l+1);
										break;
									}
								}
								path += path_split[t];
							}
							
							Log.d(LOG_TAG,"replace path="+path);
						}
						
						Object r = JsonPath.read(responseBody, path);
						
						// indexString is the text inside the first [...] pair, such as 2 for
						// $.a[2].b or * for $.items[*].name; it stays empty when the path has no
						// brackets.
						String indexString = "";
						int beginBracket = -1, endBracket = -1;
						for (int l = 0; l < path.length(); l++)
						{
							if (path.charAt(l) == '[')
								beginBracket = l;
							else if (path.charAt(l) == ']')
								endBracket = l;
							
							if (beginBracket != -1 && endBracket != -1)
							{
								indexString = path.substring(beginBracket+1, endBracket);
								break;
							}
						}
						Log.d(LOG_TAG,"path="+path+", indexString="+indexString);

						Log.d(LOG_TAG,"r="+r);
						
						// manually extract item from JsonArray
						if (path.contains("*") && !(r instanceof List<?>)) {
							Log.i(LOG_TAG,"manully extract item");

							JSONObject node = jsonObject;
							JSONArray nodeArray = null;
							int j = 1;
							
							// Segments after $ are followed into objects or name[n] array items
							// until the one that holds *, whose last three characters are cut to
							// name the array. For example, $.data.items[*].title walks data, then
							// takes the items array, and reading starts at title.
							String[] path_split = path.split("\\.");
							
							for (j = 1; j < path_split.length; j++) {
								
								if (path_split[j].contains("*")) {
									nodeArray = node.getJSONArray(path_split[j].substring(0, path_split[j].length()-3));
									break;
								} else if (path_split[j].contains("[")) {
									int openBracketIndex = 0;
									for (int k = 0; k < path_split[j].length(); k++)
										if (path_split[j].charAt(k) == '[')
										{
											openBracketIndex = k;
											break;
										}
									node = node.getJSONArray(path_split[j].substring(0, openBracketIndex)).getJSONObject(Integer.parseInt(path_split[j].substring(openBracketIndex+1, path_split[j].length()-1)));
								} else {
									node = node.getJSONObject(path_split[j]);
								}
							}
							
							if (nodeArray != null) {
								// After the break, j still indexes the wildcard segment, so ptr
								// starts on the segment after it.
								int arrayNode = j + 1; 
								
								
								// Each array element becomes row l: the middle segments are walked
								// and the last one is read with optString. An element that lacks a
								// step gets an empty string for this field in that row.
								for (int l = 0; l < nodeArray.length(); l++) {
									node = nodeArray.getJSONObject(l);
									int ptr = arrayNode;
									String value = "";
									
									try {
										while (ptr < path_split.length) {
											if (ptr != path_split.length - 1) {
												if (path_split[ptr].contains("[")) {
													int openBracketIndex = 0;
													for (int k = 0; k < path_split[ptr].length(); k++)
														if (path_split[ptr].charAt(k) == '[')
														{
															openBracketIndex = k;
															break;
														}
													node = node.getJSONArray(path_split[ptr].substring(0, openBracketIndex)).getJSONObject(Integer.parseInt(path_split[ptr].substring(openBracketIndex+1, path_split[ptr].length()-1)));
												} else {
													node = node.getJSONObject(path_split[ptr]);
												}
												ptr++;
											} else {
												if (path_split[ptr].contains("[")) {
													int openBracketIndex = 0;
													for (int k = 0; k < path_split[ptr].length(); k++)
														if (path_split[ptr].charAt(k) == '[')
														{
															openBracketIndex = k;
															break;
														}
													if (node.has(path_split[ptr].substring(0, openBracketIndex)))
														value = node.getJSONArray(path_split[ptr].substring(0, openBracketIndex)).optString(Integer.parseInt(path_split[ptr].substring(openBracketIndex+1, path_split[ptr].length()-1)));
												} else if (node.has(path_split[ptr])) {
													value = node.optString(path_split[ptr]);
												}
												
												Log.d(LOG_TAG,"get value="+value);
												// Rows are created on demand as l grows, so the
												// first field builds the list and later fields fill
												// the same rows.
												if (result.size() == l) {
													HashMap<String, Object> m = new LinkedHashMap<String, Object>();
													result.add(m);
												} 
												result.get(l).put(name, value);
												ptr++;
											}
										}

									} catch (Exception e) {
										if (result.size() == l) {
											HashMap<String, Object> m = new LinkedHashMap<String, Object>();
											result.add(m);
										}
										result.get(l).put(name, "");
									}
								}
							}
						}
						else
						{
							// single item
							if (r instanceof String)
							{
								
								// A single string goes to the row named by the path's index; for
								// example, $.a[2].b creates rows 0 to 2 as needed and sets row 2.
								// With no brackets or a non-numeric index, parseInt throws and the
								// value goes to row 0.
								String s = (String) r;
								
								try {
									
									int index = Integer.parseInt(indexString);
									if (index != -1) {
										for (int l = 0; l <= index; l++) {
											if (result.size() == l) {
												HashMap<String, Object> m = new LinkedHashMap<String, Object>();
												result.add(m);
											}
											if (l == index)
												result.get(l).put(name, s);
										}
										
									} else if (beginBracket == -1 && endBracket == -1)
									{
										if (result.size() == 0) {
											HashMap<String, Object> m = new LinkedHashMap<String, Object>();
											result.add(m);
										}
										result.get(0).put(name,s);
									}
									
								} catch (Exception e) {
									if (result.size() == 0) {
										HashMap<String, Object> m = new LinkedHashMap<String, Object>();
										result.add(m);
									}
									result.get(0).put(name,s);
								}
									
							}
							else if (r instanceof List<?> && ((List) r).size() > 0)
							{
								// A non-empty list is spread by indexString. With *, item l goes
								// to row l. With a comma list, the item at position j goes to the
								// row named by the j-th index, so [1,3] puts the first item in row
								// 1 and the second in row 3, creating rows 0 to 3. Otherwise the
								// whole list goes to row 0. Empty lists, numbers and other
								// non-string values add nothing.
								@SuppressWarnings("unchecked")
								List<Object> m = (List<Object>) r;
								
								if(indexString.equals("*"))
									for(int l=0; l < m.size(); l++)
									{
										if (result.size() == l) {
											HashMap<String, Object> n = new LinkedHashMap<String, Object>();
											result.add(n);
										}
										result.get(l).put(name,m.get(l));
									}
								else if(indexString.contains(","))
								{
									String[] s = indexString.split(",");
									int last = Integer.parseInt(s[s.length-1].trim());
									for (int l = 0; l <= last; l++) {
										if (result.size() == l) {
											HashMap<String, Object> n = new LinkedHashMap<String, Object>();
											result.add(n);
										}
										
										for (int j = 0; j < s.length; j++)
											if (Integer.parseInt(s[j].trim()) == l) {
												result.get(l).put(name, m.get(j));
												break;
											}
									}
								} else {
									if (result.size() == 0) {
										HashMap<String, Object> n = new LinkedHashMap<String, Object>();
										result.add(n);
									}
									
									result.get(0).put(name, m);
								}
							}
						}
					}
				} else { // input is not array
					// Every field goes into one row, holding whatever JsonPath returns, lists and
					// maps included.
					LinkedHashMap<String, Object> m = new LinkedHashMap<String, Object>();
					for (int i = 0; i < fields.length(); i++) {
						String name = fields.getJSONObject(i).optString("name");
						String path = fields.getJSONObject(i).optString("path");
						try {
							Object r = JsonPath.read(responseBody, path);
							m.put(name, r);
						} catch (InvalidPathException | IndexOutOfBoundsException e) {
							// an index past the end of its array is a path that cannot be read too
							Log.d(LOG_TAG,"Cannot read path "+path);
							Log.d(LOG_TAG, "Insert empty...");
							m.put(name, "");
						}
					}
					Log.d(LOG_TAG, "m.size = " + m.size());
					result.add(m);
				}
			} catch (InvalidPathException | IndexOutOfBoundsException e) {
				// In list format an unreadable path ends the field loop, and the rows built so far
				// are returned rather than null.
				Log.e(LOG_TAG,"kuku path is invalid");
			} catch (JSONException e) {
				e.printStackTrace();
				// Reached when, for example, the model's fields are missing from the config or a
				// walked node is absent from the reply; the call then returns null.
				String jsonMessage = jsonObject.toString();
				Log.e(LOG_TAG,"Error: cannot get the specified field in the configuration file. json message is "+jsonMessage);
				
				// Both words are matched as plain text anywhere in the reply; for an OAuth source
				// such a reply is treated as a rejected token.
				if (this.authType.get(sourceNum).equals(this.AUTH_TYPE_OAUTH) && 
						jsonMessage.contains("error") && jsonMessage.contains("token")) {
					
					// invalidate access token: later calls wait for the new one
					this.key_token.set(sourceNum,"");
					
					// get access token again, on the thread that made this connector (api() runs
					// on a worker thread, and the dialog needs a Looper)
					final int source = sourceNum;
					mHandlerPlugin.post(new Runnable() {
						@Override
						public void run() {
							setTokens(source);
						}
					});
					
				}
				
				return null;
			}
		}

		// Empty when no field produced a value.
		return result;
	}
}
