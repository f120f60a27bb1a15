package com.norvirex.streaming.api.response;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base response from a request, this request contains the data JSON object and
 * the instance of paging response {@link Page}
 * 
 * 
 */
public class BaseResponse {
	/* object for converting json object to java object */
	private static Gson gson = new GsonBuilder()
			.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

	/* Data from the response, which is basically a json object */
	private Object data;

	/* Page object for paging */
	private Page page;

	/* Access token from the response */
	private String accessToken;

	/**
	 * Set only when the response carried a "filter" key; otherwise it stays null.
	 */
	private JsonObject filter = null;
	private int isUserIsTournamentScorer;
	private int isChatEnable;
	private String helpLink;
	/**
	 * Only the constructor without a filter sets this, so it stays 0 for any response that carried
	 * a filter.
	 */
	private int totalCount=0;

	/**
	 * Used for responses that carry a filter; totalCount is left at 0.
	 */
	public BaseResponse(Object data, Page page, String accessToken,
			JsonObject filter,int isUserIsTournamentScorer,int isChatEnable,String helpLink) {
		super();
		this.data = data;
		this.page = page;
		this.accessToken = accessToken;
		this.filter = filter;
		this.isUserIsTournamentScorer=isUserIsTournamentScorer;
		this.isChatEnable=isChatEnable;
		this.helpLink=helpLink;
	}
	/**
	 * Used for responses without a filter; filter stays null.
	 */
	public BaseResponse(Object data, Page page, String accessToken,
			int isUserIsTournamentScorer,int isChatEnable,String helpLink,int totalCount) {
		super();
		this.data = data;
		this.page = page;
		this.accessToken = accessToken;
		this.isUserIsTournamentScorer=isUserIsTournamentScorer;
		this.isChatEnable=isChatEnable;
		this.helpLink=helpLink;
		this.totalCount=totalCount;
	}
	/**
	 * Builds a response from the raw top-level JSON. data is kept as the Gson element,
	 * unconverted, and is null when the "data" key is absent. Every other key is optional and
	 * falls back to null or 0.
	 */
	public static BaseResponse fromJson(JsonObject jsonObject) {

		JsonElement jsonData = jsonObject.get("data");
		Page page = null;
		String token = null;
		int isUserIsTournamentScorer=0,isChatEnable=0;
		String helpLink=null;
		int totalCount=0;
		// The hyphenated key wins when both spellings are present; the underscored one is read
		// only as a fallback.
		if (jsonObject.has("access-token")) {
			token = jsonObject.get("access-token").getAsString();
		} else if (jsonObject.has("access_token")) {
			token = jsonObject.get("access_token").getAsString();
		}
		if (jsonObject.has("page")) {
			// Page.fromJson returns null when the page object has no next, no previous and no
			// nonzero serverdatetime, so hasPage() can be false even when "page" is present.
			page = Page.fromJson(jsonObject.getAsJsonObject("page"));
		}
		if (jsonObject.has("is_user_is_tournament_scorer")) {
			isUserIsTournamentScorer = jsonObject.get("is_user_is_tournament_scorer").getAsInt();
		}
		if (jsonObject.has("is_match_chat_enable")) {
			isChatEnable = jsonObject.get("is_match_chat_enable").getAsInt();
		}
		if (jsonObject.has("help_link")) {
			helpLink = jsonObject.get("help_link").getAsString();
		}
		if (jsonObject.has("total_count")) {
			totalCount = jsonObject.get("total_count").getAsInt();
		}
		// Whether "filter" is present is the only thing that decides which constructor runs.
		if (jsonObject.has("filter")) {
			return new BaseResponse(jsonData, page, token,
					jsonObject.get("filter").getAsJsonObject(),isUserIsTournamentScorer,isChatEnable,helpLink);
		}
		return new BaseResponse(jsonData, page, token,isUserIsTournamentScorer,isChatEnable,helpLink,totalCount);

	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Get the data object from the response.
	 * 
	 * @return Object data from the response.
	 */
	public Object getData() {
		return data;
	}

	/**
	 * Get the filter json object.
	 * 
	 * @return JsonObject of filter field.
	 */
	public JsonObject getFilter() {
		return filter;
	}

	public String getHelpLink() {
		return helpLink;
	}

	public int getIsChatEnable() {
		return isChatEnable;
	}

	public int getIsUserIsTournamentScorer() {
		return isUserIsTournamentScorer;
	}

	/* JSONArray from the data */
	private JSONArray jsonArray;

	/**
	 * Get the jsonArray from data Object
	 * 
	 * @return JSONArray
	 * @throws JSONException
	 */
	public JSONArray getJsonArray() throws JSONException {
		// Throws ClassCastException unless data is a Gson JsonArray. The copy into org.json goes
		// through the JSON text, so each call parses again and returns a new array.
		JsonArray jsonArray = (JsonArray) getData();
		return this.jsonArray = new JSONArray(jsonArray.toString());
	}

	/* JSONObject from the data */
	private JSONObject jsonObject;

	public JSONObject getJsonObject() throws JSONException {
		// Same conversion as getJsonArray, but data must be a Gson JsonObject.
		JsonObject jsonObject = (JsonObject) getData();
		return this.jsonObject = new JSONObject(jsonObject.toString());
	}

	/**
	 * Get the page response.
	 * 
	 * @return Page from the response.
	 */
	public Page getPage() {
		return page;
	}

	public int getTotalCount() {
		return totalCount;
	}

	/**
	 * Convenient check to see whether response contains Page object or not if
	 * this is true getPage() will return an Object else it will return null.
	 * 
	 * @return true if Data contains page response else false if its not
	 */
	public boolean hasPage() {
		return page != null;
	}

	/**
	 * Set the access token for the request made.
	 * 
	 * @param accessToken
	 */
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * Set the data for the response.
	 * 
	 * @param data
	 */
	public void setData(Object data) {
		this.data = data;
	}

	/**
	 * Set the filter for the response.
	 * 
	 * @param filter
	 */
	public void setFilter(JsonObject filter) {
		this.filter = filter;
	}

	public void setHelpLink(String helpLink) {
		this.helpLink = helpLink;
	}

	public void setIsChatEnable(int isChatEnable) {
		this.isChatEnable = isChatEnable;
	}

	public void setIsUserIsTournamentScorer(int isUserIsTournamentScorer) {
		this.isUserIsTournamentScorer = isUserIsTournamentScorer;
	}

	/**
	 * Set the page response.
	 * 
	 * @param page
	 */
	public void setPage(Page page) {
		this.page = page;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	@Override
	/**
	 * Convert the whole response to a string
	 */
	public String toString() {
		// Gson skips the static gson field and writes the rest with underscored names, e.g.
		// helpLink as help_link. jsonArray and jsonObject are included only after one of their
		// getters has filled them.
		return gson.toJson(this);
	}
}
