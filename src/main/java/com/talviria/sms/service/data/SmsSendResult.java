/*
 * One row of sms_send_result per number, saved by BaseAisle.saveSendResult. Its state is later
 * overwritten by saveReport.
 */
package com.talviria.sms.service.data;

/**
 * 单个号码的发送结果；id 与状态报告的 id 相同，状态报告到达时据此更新 state
 */
public class SmsSendResult {
	/**
	 * CmppClientManager gives every number of one submit the same id.
	 */
	private String id;
	/**
	 * Stored as text, so CmppClientManager converts the task's Long id with toString.
	 */
	private String taskId;
	private String mobile;
	private Long aisleId;
	// 99 已提交、21 提交超时或出错、27 通道返回错误、100 成功、31 失败
	private int state;

	public SmsSendResult(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public Long getAisleId() {
		return aisleId;
	}

	public void setAisleId(Long aisleId) {
		this.aisleId = aisleId;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
