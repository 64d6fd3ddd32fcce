// Stands in for the Pelvarix ads SDK, which can't be had here: see README.md.
package com.pelvarix.ads;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * What an ad request sends beside the ad unit id and zone: targeting and the publisher's extra data.
 */
public class PelvarixAdRequest
{
	public enum PelvarixErrorCode
	{
		NO_FILL, NETWORK_ERROR, INTERNAL_ERROR, INVALID_REQUEST
	}
	
	private Date birthday = null;
	private Set<String> keywords = null;
	private final Map<String, String> extraData = new LinkedHashMap<String, String>();
	
	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}
	
	public void setKeywords(Set<String> keywords) {
		this.keywords = keywords;
	}
	
	public void addPublisherExtraData(String key, String value) {
		extraData.put(key, value);
	}
	
	@Override
	public String toString() {
		return "birthday=" + (birthday == null ? null : String.format("%tF", birthday)) + " keywords=" + keywords + " extraData=" + extraData;
	}
}
