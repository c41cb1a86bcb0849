/*
 * Declares what every carrier aisle offers: sending a package to a list of numbers, pulling or
 * receiving reports and replies, and reading the balance. It also holds the aisle's id, class
 * name, params and current task.
 */
package com.talviria.sms.addons.aisle;

import com.talviria.sms.service.data.SmsAisle;
import com.talviria.sms.service.data.SmsTaskData;

import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * 短信通道适配器：每个运营商通道一个实现，按类名（aisleClassName）创建，为每个任务克隆一份
 */
public interface BaseAisleAdapter extends Cloneable {

	/**
	 * 向一组号码发送一个短信包，保存发送包与每个号码的发送结果
	 */
	boolean sendSinglePackage(SmsTaskData smsTaskData, List<String> mobileList);

	boolean queryReply();

	boolean queryReport();

	Double queryBalance();

	/**
	 * 通道推送的状态报告
	 */
	String pushReport(Map<String, String> params);

	/**
	 * 通道推送的回复短信
	 */
	String pushReply(Map<String, String> params);

	Long getAisleId();

	void setAisleId(Long id);

	int getThreadNumber();

	void setThreadNumber(int num);

	int getSinglePackageNumber();

	void setSinglePackageNumber(int n);

	String getAisleClassName();

	void setAisleClassName(String aisleClassName);

	SmsAisle getSmsAisle();

	void setSmsAisle(SmsAisle smsAisle);

	SmsTaskData getSmsTaskData();

	void setSmsTaskData(SmsTaskData smsTaskData);

	JSONObject getParams();

	void setParams(JSONObject param);

	/**
	 * Redeclared public with the adapter type, so a host can copy a configured prototype without a
	 * cast, as AisleExample does.
	 */
	BaseAisleAdapter clone();
}
