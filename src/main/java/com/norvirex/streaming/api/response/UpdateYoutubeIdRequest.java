/*
 * Holds seven match and stream values, all set once by the constructor; toString is the only
 * method that reads them back.
 */
package com.norvirex.streaming.api.response;

public class UpdateYoutubeIdRequest{

	private int matchId;
	private String steamingUrl;
	private String streamName;
	private int isOfficial;
	private int currentInning;
	private int transactionId;
	private String facebookUrl;

	public UpdateYoutubeIdRequest(int matchId, String steamingUrl, String streamName, int isOfficial,
								  int currentInning,int transactionId,String facebookUrl) {
		this.matchId = matchId;
		this.steamingUrl = steamingUrl;
		this.streamName = streamName;
		this.isOfficial = isOfficial;
		this.currentInning = currentInning;
		this.transactionId = transactionId;
		this.facebookUrl = facebookUrl;
	}

	@Override
	public String toString() {
		// Text fields are wrapped in single quotes, so a null one prints as 'null'. For example,
		// matchId 7 and streamName null give text beginning "UpdateYoutubeIdRequest{matchId=7,"
		// with streamName='null' further on.
		return "UpdateYoutubeIdRequest{" +
				"matchId=" + matchId +
				", steamingUrl='" + steamingUrl + '\'' +
				", streamName='" + streamName + '\'' +
				", isOfficial=" + isOfficial +
				", currentInning=" + currentInning +
				", transactionId=" + transactionId +
				", facebookUrl='" + facebookUrl + '\'' +
				'}';
	}
}
