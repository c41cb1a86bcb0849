/*
 * Holds a delivery report. BaseAisle.saveReport inserts its fields and copies its stateCode onto
 * the send result with the same id.
 */
package com.talviria.sms.service.data;

/**
 * 状态报告；id 与发送结果的 id 相同
 */
public class SmsReport {
	private String id;
	private String mobile;
	// 通道给出的状态，如 DELIVRD
	private String state;
	// 100 成功、31 失败
	private int stateCode;
	/**
	 * Kept as text and stored as given; no format is checked here.
	 */
	private String receiveDate;

	public SmsReport(String id) {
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

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public int getStateCode() {
		return stateCode;
	}

	public void setStateCode(int stateCode) {
		this.stateCode = stateCode;
	}

	public String getReceiveDate() {
		return receiveDate;
	}

	public void setReceiveDate(String receiveDate) {
		this.receiveDate = receiveDate;
	}
}
