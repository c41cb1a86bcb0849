/*
 * Plain holder for one row of sms_send_package, written column for column by
 * BaseAisle.saveSendPackage.
 */
package com.talviria.sms.service.data;

/**
 * 短信发送包：一次提交给通道的号码与内容，以及通道的答复
 */
public class SmsSendPackage {
	/**
	 * A Long here, while SmsSendResult keeps its task id as a String.
	 */
	private Long taskId;
	private Long userId;
	private String params;
	private String result;
	// -1 未知、0 成功、1 失败
	private int state;
	private Long aisleId;
	private String content;
	/**
	 * Holds the vendor's message. The tests show it empty on some successes, and holding a raw
	 * code such as "0" when the aisle has no text for that code.
	 */
	private String describe;
	/**
	 * The numbers joined by commas, for example "13800000001,13800000002" with phoneNum 2, as the
	 * tests read them back.
	 */
	private String phoneAll;
	private int phoneNum;

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public Long getAisleId() {
		return aisleId;
	}

	public void setAisleId(Long aisleId) {
		this.aisleId = aisleId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public String getPhoneAll() {
		return phoneAll;
	}

	public void setPhoneAll(String phoneAll) {
		this.phoneAll = phoneAll;
	}

	public int getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(int phoneNum) {
		this.phoneNum = phoneNum;
	}
}
