/*
 * Holds a plugin name, a source name, an access token and a refresh token as four mutable string
 * fields, set together by the constructor or one at a time by setters; no value is checked, so any
 * may be null.
 */
package zalbevik.main;

/**
 * Stores an OAuth access token and refresh token for the specified service.
 */
public class OAuthInfoObject {
	private String pluginName;
    
	private String sourceName;
    
	private String accessToken;
    
	private String refreshToken;
	
	
    /**
     * Arguments are stored in order: plugin, source, access token, refresh token; Notepadv3 passes
     * all four as null.
     */
    public OAuthInfoObject(String pName, String sName, String aToken, String rToken) {
        pluginName = pName;
        sourceName = sName;
        accessToken = aToken;
        refreshToken = rToken;
    }
    
    public String getPluginName() {
    	return pluginName;
    }
    
    public String getSourceName() {
    	return sourceName;
    }
    
    public String getAccessToken() {
    	return accessToken;
    }
    
    public String getRefreshToken() {
    	return refreshToken;
    }


    public void setPluginName(String val) {
    	pluginName = val;
    }
    
    public void setSourceName(String val) {
    	sourceName = val;
    }
    
    public void setAccessToken(String val) {
    	accessToken = val;
    }
    
    public void setRefreshToken(String val) {
    	refreshToken = val;
    }
}
