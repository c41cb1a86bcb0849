/*
 * Input for one send. CmppClientManager reads its text and task id, and AisleExample fills taskId,
 * userId, text and send time.
 */
package com.talviria.sms.service.data;

import java.util.Date;

/**
 * 短信任务：一次发送请求的内容与属性
 */
public class SmsTaskData {
	/**
	 * AisleExample uses the current time in milliseconds as this id.
	 */
	private Long taskId;
	private Long userId;
	/**
	 * CmppClientManager encodes this as UTF-16BE before submitting.
	 */
	private String text;
	private Date taskSendTime;
	private String callbackUrl;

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

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Date getTaskSendTime() {
		return taskSendTime;
	}

	public void setTaskSendTime(Date taskSendTime) {
		this.taskSendTime = taskSendTime;
	}

	public String getCallbackUrl() {
		return callbackUrl;
	}

	public void setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
	}
}
