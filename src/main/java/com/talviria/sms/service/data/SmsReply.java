/*
 * Holds a reply read from a vendor, which BaseAisle.saveReply stores with its id, number, content,
 * aisle code and aisle id.
 */
package com.talviria.sms.service.data;

/**
 * 手机用户的回复短信
 */
public class SmsReply {
	private String id;
	private String mobile;
	private String content;
	private String aisleCode;
	private Long aisleId;

	/**
	 * The id is fixed at construction and has no setter.
	 */
	public SmsReply(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAisleCode() {
		return aisleCode;
	}

	public void setAisleCode(String aisleCode) {
		this.aisleCode = aisleCode;
	}

	public Long getAisleId() {
		return aisleId;
	}

	public void setAisleId(Long aisleId) {
		this.aisleId = aisleId;
	}
}
