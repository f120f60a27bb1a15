package com.norvirex.streaming.api.response;

import android.net.Uri;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

/**
 * Page that comes with every response that has pages.
 * 
 * 
 */
public class Page {

	private static Gson gson = new GsonBuilder()
			.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

	/**
	 * Each page number stays 0 when its URL is absent. It becomes -1 when pageno is missing or not
	 * a number.
	 */
	private long nextPage;
	private long datetime;
	private long previousPage;
	private long serverdatetime;
	/**
	 * Generate Page from the next and previous url
	 * 
	 * @param next
	 *            next page url
	 * @param previous
	 *            previous page url
	 * @param serverDate
	 */
	public Page(String next, String previous, Long serverDate) {
		if (next != null) {
			Uri uri = Uri.parse(next);
			// Example: next "...?pageno=3&datetime=1700" gives nextPage 3 and datetime 1700. A
			// missing pageno reaches Long.valueOf as null, which also throws
			// NumberFormatException.
			String nextStr = uri.getQueryParameter("pageno");
			try {
				nextPage = Long.valueOf(nextStr);
			} catch (NumberFormatException nfe) {
				nextPage = -1;
			}
			try {
				datetime = Long.valueOf(uri.getQueryParameter("datetime"));
			} catch (NumberFormatException nfe) {
				datetime = -1;
			}
		}
		if (previous != null) {
			Uri uri = Uri.parse(previous);
			String previousStr = uri.getQueryParameter("pageno");
			try {
				previousPage = Long.valueOf(previousStr);
			} catch (NumberFormatException nfe) {
				previousPage = -1;
			}
			try {
				// When both URLs are present, the previous URL's datetime overwrites the one read
				// from next.
				datetime = Long.valueOf(uri.getQueryParameter("datetime"));
			} catch (NumberFormatException nfe) {
				datetime = -1;
			}
		}
		// Unboxes serverDate, so a null argument throws NullPointerException. A value of 0 counts
		// as no server time.
		if(serverDate != 0) {
			setServerdatetime(serverDate);
		}
	}

	public static Page fromJson(JsonObject jsonObject) {
		String next = null, previous = null;
		long serverdatetime =0;
		if (jsonObject.has("next")) {
			next = jsonObject.get("next").getAsString();
		}
		if (jsonObject.has("previous")) {
			previous = jsonObject.get("previous").getAsString();
		}
		if(jsonObject.has("serverdatetime")) {
			serverdatetime = jsonObject.get("serverdatetime").getAsLong();
		}
		// Returns null instead of an empty page, so callers must check for null or use hasPage().
		if (next != null || previous != null || serverdatetime != 0) {
			return new Page(next, previous, serverdatetime);
		}
		return null;
	}

	/**
	 * can be used to get the datetime parameter of the page url
	 * 
	 * @return datetime value
	 */
	public long getDatetime() {
		return datetime;
	}

	/**
	 * Get the next page number (-1 if it could not be read from the url)
	 * 
	 * @return next page number
	 */
	public long getNextPage() {
		return nextPage;
	}

	/**
	 * Get the previous page number (-1 if it could not be read from the url)
	 * 
	 * @return previous page number
	 */
	public long getPreviousPage() {
		return previousPage;
	}

	public long getServerdatetime() {
		return serverdatetime;
	}

	/**
	 * Return true or false depending upon if there is a next page or not.
	 * 
	 * @return boolean true if there if next page else false
	 */
	public boolean hasNextPage() {
		// False both for 0 (no URL) and for -1 (unreadable pageno).
		return nextPage > 0;
	}

	/**
	 * Return true or false depending upon if there is a previous page or not.
	 * 
	 * @return boolean true if there if previous page else false
	 */
	public boolean hasPreviousPage() {
		return previousPage > 0;
	}

	public void setServerdatetime(long serverdatetime) {
		this.serverdatetime = serverdatetime;
	}

	@Override
	/**
	 * convert the Page to a string
	 */
	public String toString() {
		return gson.toJson(this);
	}
}
