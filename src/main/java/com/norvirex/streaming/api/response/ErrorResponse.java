package com.norvirex.streaming.api.response;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import app.logging.AppLogger;

/**
 * Represents a error response from the server, which contains error message and
 * code.
 * 
 * 
 */
public class ErrorResponse {
	/**
	 * Maps snake_case keys to fields, so "help_link" fills helpLink and "is_chat_enable" fills
	 * isChatEnable.
	 */
	private static Gson gson = new GsonBuilder()
			.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
	
	private int code;
	private String message;
	private int isChatEnable=0;
	private String helpLink;

	public ErrorResponse(int code, String message) {
		super();
		this.code = code;
		this.message = message;
		// Runs only for errors built in code. fromJson does not call this constructor, so parsed
		// errors are not logged.
		AppLogger.log("message "+this.message);
	}

	public static ErrorResponse fromJson(JsonObject jsonObject) {
		// Keys missing from the JSON leave code at 0 and the strings null.
		return gson.fromJson(jsonObject, ErrorResponse.class);
	}

	/**
	 * Return an unknown error response whenever a error occurs at the server
	 * side which is unknown.
	 * 
	 * @return ErrorResponse
	 */
	public static ErrorResponse unknownError() {
		// A code of -1 keeps this apart from parsed errors, whose code defaults to 0 when absent.
		return new ErrorResponse(-1, "Unknown error occurred");
	}

	public int getCode() {
		return code;
	}

	public String getHelpLink() {
		return helpLink;
	}

	public int getIsChatEnable() {
		return isChatEnable;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Set the error code for the Error Response.
	 * 
	 * @param code
	 */
	public void setCode(int code) {
		this.code = code;
	}

	public void setHelpLink(String helpLink) {
		this.helpLink = helpLink;
	}

	public void setIsChatEnable(int isChatEnable) {
		this.isChatEnable = isChatEnable;
	}

	/**
	 * Set the message for the Error Response.
	 * 
	 * @param message
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	/**
	 * Converts the Error Response to a string
	 */
	public String toString() {
		return gson.toJson(this);
	}
}
