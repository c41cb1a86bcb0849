/*
 * Adapts the CMPP 2.0 protocol to the aisle adapter interface. setParams reads connection settings
 * from JSON and obtains a CmppClientManager, and sendSinglePackage then sends through that client
 * and saves the batch as a send package. So setParams, setAisleId and setSmsAisle must all be
 * called before sending. The query and push methods do nothing and return false or null.
 */
package com.talviria.sms.addons.aisle;

import com.talviria.sms.service.cmpp.CmppClientManager;
import com.talviria.sms.service.data.SmsAisle;
import com.talviria.sms.service.data.SmsSendPackage;
import com.talviria.sms.service.data.SmsTaskData;
import com.talviria.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

/**
 * CMPP2.0协议通道适配器
 * 
 */
public class Cmpp2Aisle implements BaseAisleAdapter{
	private static Logger logger = Logger.getLogger(Cmpp2Aisle.class);
	JSONObject paramsObject = new JSONObject();
	String sendMobile;
	int threadNumber;
	int singlePackageNumber;
    String aisleClassName;
    Long aisleId;
    SmsTaskData smsTaskData;
    SmsAisle smsAisle;
    
    CmppClientManager cmppClient;
	
    
	@Override
	public boolean sendSinglePackage(SmsTaskData smsTaskData,List<String> mobileList) {
		// Stays false if any send or the save throws, because the exception is only printed and
		// never rethrown.
		boolean exsistSignlePackage = false;
		try{
			System.out.println("sendSinglePackage");
			// Each number goes out in its own one-element list, so three numbers make three
			// sendMessage calls. A throw on the second leaves the first sent and saves no package.
			for(String p:mobileList){
				List<String> pl= new ArrayList<String>();
				pl.add(p);
				cmppClient.sendMessage(aisleId,smsTaskData, pl);
			}
			String mobiles =  StringUtil.arrayToString(mobileList);
			SmsSendPackage smsSendPackage = new SmsSendPackage();
			smsSendPackage.setTaskId(smsTaskData.getTaskId());
			smsSendPackage.setUserId( smsTaskData.getUserId() );
			smsSendPackage.setParams("");
			smsSendPackage.setResult("");
			smsSendPackage.setState(0);
			// The saved aisle id comes from smsAisle, not from the aisleId field used for sending,
			// so both must be set.
			smsSendPackage.setAisleId(smsAisle.getId());
			smsSendPackage.setContent( smsTaskData.getText() );// 短信内容
			smsSendPackage.setDescribe("");
			smsSendPackage.setPhoneAll(mobiles);
			// The count is the list size, so a list of five numbers records 5 alongside the joined
			// string.
			smsSendPackage.setPhoneNum(mobileList.size());
			BaseAisle.saveSendPackage(smsSendPackage);
			exsistSignlePackage = true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return exsistSignlePackage;
	}
	
	@Override
	public boolean queryReply() {
		return false;
	}
	@Override
	public boolean queryReport() {
		return false;
	}
	@Override
	public Double queryBalance() {
		return null;
	}
	@Override
	public String pushReport(Map<String, String> params) {
		return null;
	}
	@Override
	public String pushReply(Map<String, String> params) {
		return null;
	}

	@Override
	public Long getAisleId() {
		return aisleId;
	}
	@Override
	public void setAisleId(Long id) {
		this.aisleId = id;
	}

	@Override
	public int getThreadNumber() {
		return threadNumber;
	}
	@Override
	public void setThreadNumber(int num) {
		this.threadNumber = num;
	}

	@Override
	public int getSinglePackageNumber() {
		return singlePackageNumber;
	}
	@Override
	public void setSinglePackageNumber(int n) {
		singlePackageNumber = n;
	}

	@Override
	public String getAisleClassName() {
		return aisleClassName;
	}
	@Override
	public void setAisleClassName(String aisleClassName) {
		this.aisleClassName = aisleClassName;
	}

	@Override
	public SmsAisle getSmsAisle() {
		return smsAisle;
	}

	@Override
	public void setSmsAisle(SmsAisle smsAisle) {
		this.smsAisle = smsAisle;
	}

	@Override
	public SmsTaskData getSmsTaskData() {
		return smsTaskData;
	}

	@Override
	public void setSmsTaskData(SmsTaskData smsTaskData) {
		this.smsTaskData = smsTaskData;
	}
	@Override
	public JSONObject getParams() {
		return paramsObject;
	}
	@Override
	public void setParams(JSONObject param) {
		this.paramsObject = param;
		// CMPP 初始化
		String id = "";
		// net.sf.json getString and getInt throw when a key is missing, so all eight keys are
		// required and servicerPort must read as an int.
		String ip = param.getString("servicerIp");
		int port = param.getInt("servicerPort");
		String userName = param.getString("user");
		String password = param.getString("password");
		String serviceId = param.getString("spid");
		String linkId = param.getString("billingCode");
		String srcId = param.getString("joinupCode");
		String msgSrc = param.getString("servicerCode");
		cmppClient=CmppClientManager.getInstance(id,ip, port, userName, password, serviceId, linkId, srcId, msgSrc);
	}
	
	@Override
	public Cmpp2Aisle clone() {
		Cmpp2Aisle p = null;
		try {
			// Object.clone copies fields shallowly, so a successful clone shares the same client,
			// params object, aisle and task data.
			p = (Cmpp2Aisle) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return p;
	}
}
