/*
 * Adapts one SMS gateway to the BaseAisleAdapter contract: it posts a batch of mobiles as one send
 * request, then turns delivery reports and inbound replies into records, either pulled via
 * queryReport and queryReply or pushed in through pushReport and pushReply. Every outcome goes to
 * BaseAisle's static save methods as SmsSendResult, SmsSendPackage, SmsReport or SmsReply objects.
 * Endpoint URLs and credentials start from field defaults and are replaced by setParams, so
 * configuration should happen before any request. sendSinglePackage also reads aisleId and
 * smsAisle, which must be set first. Report and reply text share one layout: records split on
 * "||||", fields on "$$$$".
 */
package com.talviria.sms.addons.aisle;

import com.talviria.sms.service.data.SmsAisle;
import com.talviria.sms.service.data.SmsReply;
import com.talviria.sms.service.data.SmsReport;
import com.talviria.sms.service.data.SmsSendPackage;
import com.talviria.sms.service.data.SmsSendResult;
import com.talviria.sms.service.data.SmsTaskData;
import com.talviria.utils.NetUtil;
import com.talviria.utils.StringUtil;
import com.talviria.utils.UTF2GBK;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class FengChuangAisle implements BaseAisleAdapter {
	
	private static Logger logger = Logger
			.getLogger(FengChuangAisle.class);
	/**
	 * Static and shared by every instance; the first constructor call fills it with messages for
	 * the gateway's negative return codes, read by getReturnMessage.
	 */
	private static Map<Integer,Object> codeMap = null;
	public FengChuangAisle(){
		if(codeMap == null){
			codeMap = new HashMap<Integer,Object>();
			codeMap.put(-1, "账号或密码错误");
			codeMap.put(-2, "还没开通短信通道，充值即可开通");
			codeMap.put(-3, "短信内容含有敏感字符");
			codeMap.put(-4, "短信内容字数超过了限值");
			codeMap.put(-5, "手机号码有错误");
			codeMap.put(-6, "该通道余额不足，不能满足本次发送");
			codeMap.put(-7, "手机号码数量超过100个");
			codeMap.put(-8, "手机号码为空");
			codeMap.put(-9, "内容为空");
			codeMap.put(-10, "由于平台的原因，批量提交出错，请与管理员联系");
			codeMap.put(-11, "定时时间格式不对");
			codeMap.put(-12, "用户已被锁定");
		} 
	}

	/**
	 * Defaults only; setParams overwrites all four URLs and both credentials.
	 */
	String sendUrl = "http://203.0.113.1:8001/sendSMS.action";
	String reportUrl = "http://203.0.113.1:8001/getSmsReport.action";
	String replyUrl = "http://203.0.113.1:8001/getSmsMo.action";
	String balanceUrl = "http://203.0.113.1:8001/getSmsBalance.action";
	private String username = "YOUR_ACCOUNT";
	private String pwd = "YOUR_PASSWORD";

	String sendMobile;
	int threadNumber;
	int singlePackageNumber;
	String aisleClassName;
	Long aisleId;
	SmsTaskData smsTaskData;
	SmsAisle smsAisle;
	
	/**
	 * Holds the JSON last given to setParams, returned unchanged by getParams.
	 */
	JSONObject paramsObject = new JSONObject();

	/**
	 * Submits the whole list in one POST and saves one SmsSendResult per mobile. Returns true only
	 * when the gateway answered with a positive code and the list had at least one mobile.
	 */
	public boolean sendSinglePackage(SmsTaskData smsTaskData,
			List<String> mobileList) {
		boolean exsistSignlePackage = false;
		// Reused below as the package record's phoneAll value.
		String mobiles = StringUtil.arrayToString(mobileList);
		System.out.println("mobiles = "+mobiles+" text="+smsTaskData.getText());
		Map<String, String> params = new HashMap<String , String>();
		params.put("Account", username);
		params.put("Password", pwd);
		params.put("Phones", StringUtil.arrayToString(mobileList));
		params.put("SendTime", "");
		params.put("Channel", "1");
		String content = "";
		String re = "";
		boolean submitResult = false;
		try {
			// The text is URL-encoded as gb2312 before posting; an encoding or network exception
			// leaves submitResult false, which routes to the state-21 branch.
			content = URLEncoder.encode(smsTaskData.getText(), "gb2312");
			params.put("Content",content);
			re = NetUtil.sendPost(sendUrl, params) ;
			submitResult = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(submitResult && re.length() >= 1){
			System.out.println("FCsmsAisle sendSinglePackage:"+re);
			try{
				Integer code = -1;
				String smsId = "";
				String returnStateText = "";
				int returnState = -1;
				// The response must be a bare integer; other text throws NumberFormatException,
				// caught below, so neither result nor package records are saved.
				code = Integer.valueOf(re.trim());
				smsId = code.toString();
				// A positive code is taken as the batch id: response "1234" with mobile
				// "13800000000" gives mid = MD5("123413800000000"), the same formula queryReport
				// applies to a report's ID plus number, so a report carrying that ID lands on this
				// key.
				if(code > 0){
					//提交成功
					returnState=0;
					for(String p : mobileList){
						String mid = StringUtil.string2MD5(smsId+p);
						SmsSendResult smsSendResult = new SmsSendResult(mid);
						smsSendResult.setTaskId(smsTaskData.getTaskId().toString());
						smsSendResult.setMobile(p);
						smsSendResult.setAisleId(aisleId);
						// 99 marks a mobile as submitted and waiting for a report.
						smsSendResult.setState(99);
						BaseAisle.saveSendResult(smsSendResult);
						if(!exsistSignlePackage) exsistSignlePackage = true;
					}
				}else{
					//提交错误
					returnState=1;
					returnStateText=getReturnMessage(code);
					for(String p : mobileList){
						String mid = StringUtil.string2MD5(smsTaskData.getTaskId().toString()+p);
						SmsSendResult smsSendResult = new SmsSendResult(mid);
						smsSendResult.setTaskId(smsTaskData.getTaskId().toString());
						smsSendResult.setMobile(p);
						smsSendResult.setAisleId(aisleId);
						smsSendResult.setState(27);
						BaseAisle.saveSendResult(smsSendResult);
					}
				}
				// One package record per call summarises the batch: state 0 on success, 1 on
				// rejection, with the mapped message as its description.
				SmsSendPackage smsSendPackage = new SmsSendPackage();
				smsSendPackage.setTaskId(smsTaskData.getTaskId());
				smsSendPackage.setUserId(smsTaskData.getUserId());
				smsSendPackage.setParams("");
				smsSendPackage.setResult("");
				smsSendPackage.setState(returnState);
				smsSendPackage.setAisleId(smsAisle.getId());
				smsSendPackage.setContent(smsTaskData.getText());
				smsSendPackage.setDescribe(returnStateText);
				smsSendPackage.setPhoneAll(mobiles);
				smsSendPackage.setPhoneNum(mobileList.size());
				BaseAisle.saveSendPackage(smsSendPackage);
			}catch (Exception e){
				e.printStackTrace();
			}
		}else{
			// Transport failure or empty body: each mobile is saved with state 21, and no package
			// record is written.
			for(String p : mobileList){
				SmsSendResult smsSendResult = new SmsSendResult(StringUtil.string2MD5(smsTaskData.getTaskId().toString()+p));
				smsSendResult.setTaskId(smsTaskData.getTaskId().toString());
				smsSendResult.setMobile(p);
				smsSendResult.setAisleId(aisleId);
				smsSendResult.setState(21);
				BaseAisle.saveSendResult(smsSendResult);
			}
		}
		return exsistSignlePackage;
	}
	
	/**
	 * Unknown codes fall back to their number as text, so -99 yields "-99".
	 */
	public String getReturnMessage(Integer code){
		Object message = codeMap.get(code);
		return message == null ? String.valueOf(code) : message.toString();
	}

	/**
	 * Pulls pending inbound replies, decoding the response as GB2312; returns true once at least
	 * one reply is saved.
	 */
	public boolean queryReply(){
		boolean exsistReply = false;
		Map<String, String> params = new HashMap<String , String>();
		params.put("Account", username);
		params.put("Password", pwd);
		String re = "";
		try {
			re = NetUtil.post(replyUrl, params, "GB2312") ;
			// If the POST threw, re stays empty, so the parse below finds no "$$$$" and saves
			// nothing.
			System.out.println("re="+re+" ="+URLEncoder.encode(re,"UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("FCsmsAisle queryReply:"+re);
		try{
			// 手机号$$$$上行内容$$$$发送时间||||
			if(re.indexOf("$$$$")>-1){
				String[] lists = StringUtil.split(re, "||||");
				for(int i=0;i<lists.length;i++){
					if(lists[i].length()>0){
						String[] items = StringUtil.split(lists[i], "$$$$");
						// Records with fewer than three fields are skipped. The id is fixed at
						// "0", and the time, with slashes turned to dashes, is only logged, not
						// stored on the reply.
						if(items.length > 2){
							String id = "0";
							String content = items[1];
							String from_mobile = items[0];
							String rec_time = items[2].replaceAll("/", "-");
							SmsReply reply = new SmsReply(id);
							reply.setMobile(from_mobile);
							reply.setContent(content);
							reply.setAisleCode("2");
							reply.setAisleId(aisleId);
							BaseAisle.saveReply(this, reply);
							System.out.println("id="+id+", content=" + content+from_mobile+rec_time);
							if(!exsistReply) exsistReply = true;
						}
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return exsistReply;
	}
	/**
	 * Pulls delivery reports and saves one SmsReport per well-formed record; returns true once any
	 * is saved.
	 */
	public boolean queryReport() {
		boolean exsistReport = false;
		Map<String, String> params = new HashMap<String , String>();
		params.put("Account", username);
		params.put("Password", pwd);
		String re = "";
		try {
			re = NetUtil.post(reportUrl, params, "GB2312") ;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try{
			System.out.println("FCsmsAisle queryReport:"+re);
		}catch (Exception e){
			e.printStackTrace();
		}
		// ID$$$$号码$$$$时间$$$$成功标志$$$$状态标志
		try{
			if(re.indexOf("$$$$")>-1){
				String[] lists = StringUtil.split(re, "||||");
				for(int i=0;i<lists.length;i++){
					if(lists[i].length()>0){
						String[] items = StringUtil.split(lists[i], "$$$$");
						// Needs five fields; the success flag in items[3] is not read. A status
						// containing "DELIVRD" maps to code 100, anything else to 31.
						if(items.length > 4){
							String smsId = items[0];   //ID
							String to_mobile = items[1]; //号码
							String status = items[4]; //状态标志
							String reportTime = items[2].replaceAll("/", "-"); //时间
							SmsReport smsReport = new SmsReport(StringUtil.string2MD5(smsId+to_mobile));
							smsReport.setMobile(to_mobile);
							smsReport.setState(status);
							if(status.indexOf("DELIVRD")!=-1){
								smsReport.setStateCode(100);
							}else{
								smsReport.setStateCode(31);
							}
							smsReport.setReceiveDate(reportTime);
							BaseAisle.saveReport(smsReport);
							System.out.println("smsId="+smsId+",mobile="+to_mobile+",status="+status+reportTime);
							if(!exsistReport) exsistReport = true;
						}
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return exsistReport;
	}
	

	public Double queryBalance() {
		
		return null;
	}


	/**
	 * Parses a pushed report batch from the "data" parameter in the same layout as queryReport. A
	 * missing key leaves re null, whose indexOf throws, is caught, and nothing is saved; the
	 * method returns null either way.
	 */
	public String pushReport(Map<String, String> params) {
		String re = params.get("data");
		try{
			// ID$$$$号码$$$$时间$$$$成功标志$$$$状态标志
			if(re.indexOf("$$$$")>-1){
				String[] lists = StringUtil.split(re, "||||");
				for(int i=0;i<lists.length;i++){
					if(lists[i].length()>0){
						String[] items = StringUtil.split(lists[i], "$$$$");
						if(items.length > 4){
							String smsId = items[0];   //ID
							String to_mobile = items[1]; //号码
							String status = items[4]; //状态标志
							String reportTime = items[2].replaceAll("/", "-"); //时间
							SmsReport smsReport = new SmsReport(StringUtil.string2MD5(smsId+to_mobile));
							smsReport.setMobile(to_mobile);
							smsReport.setState(status);
							if(status.indexOf("DELIVRD")!=-1){
								smsReport.setStateCode(100);
							}else{
								smsReport.setStateCode(31);
							}
							smsReport.setReceiveDate(reportTime);
							BaseAisle.saveReport(smsReport);
							System.out.println("smsId="+smsId+",mobile="+to_mobile+",status="+status+reportTime);
						}
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Parses pushed replies from "data" exactly as queryReply does, but returns "ok" even when
	 * parsing fails or saves nothing.
	 */
	public String pushReply(Map<String, String> params) {
		String re = params.get("data");
		System.out.println("FCsmsAisle queryReply:"+re);
		try{
			// 手机号$$$$上行内容$$$$发送时间||||
			if(re.indexOf("$$$$")>-1){
				String[] lists = StringUtil.split(re, "||||");
				for(int i=0;i<lists.length;i++){
					if(lists[i].length()>0){
						String[] items = StringUtil.split(lists[i], "$$$$");
						if(items.length > 2){
							String id = "0";
							String content = items[1];
							String from_mobile = items[0];
							String rec_time = items[2].replaceAll("/", "-");
							SmsReply reply = new SmsReply(id);
							reply.setMobile(from_mobile);
							reply.setContent(content);
							reply.setAisleCode("2");
							reply.setAisleId(aisleId);
							BaseAisle.saveReply(this, reply);
							System.out.println("id="+id+", content=" + content+from_mobile+rec_time);
						}
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return "ok";
	}

	/**
	 * Posts to a fixed URL and prints the response both raw and after gb2312-to-UTF-8 conversion;
	 * touches no instance state.
	 */
	public static void test(){
		String url = "http://203.0.113.2:82/t.php";
		try {
			Map<String, String> params = new  HashMap<String,String>();
			params.put("Account", "a");
			String re = NetUtil.post(url, params, "gb2312");
			System.out.println(re+" "+UTF2GBK.gb2312ToUtf8(re));
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
	}

	public JSONObject getParams() {
		return paramsObject;
	}

	/**
	 * Each of the six keys must exist, since json-lib's getString throws JSONException for a
	 * missing key. paramsObject is replaced first, so a failure midway leaves it and the earlier
	 * fields updated and the later ones unchanged.
	 */
	public void setParams(JSONObject param) {
		this.paramsObject = param;
		sendUrl = param.getString("sendUrl");
		reportUrl = param.getString("reportUrl");
		replyUrl = param.getString("replyUrl");
		balanceUrl = param.getString("balanceUrl");
		username = param.getString("username");
		pwd = param.getString("pwd");
	}
	public Long getAisleId() {
		return aisleId;
	}

	public void setAisleId(Long aisleId) {
		this.aisleId = aisleId;
	}
	public int getThreadNumber() {
		return threadNumber;
	}

	public void setThreadNumber(int threadNumber) {
		this.threadNumber = threadNumber;
	}
	public int getSinglePackageNumber() {
		return singlePackageNumber;
	}

	public void setSinglePackageNumber(int singlePackageNumber) {
		this.singlePackageNumber = singlePackageNumber;
	}
	public String getAisleClassName() {
		return aisleClassName;
	}
	public void setAisleClassName(String aisleClassName) {
		this.aisleClassName = aisleClassName;
	}

	public SmsAisle getSmsAisle() {
		return smsAisle;
	}

	public void setSmsAisle(SmsAisle smsAisle) {
		this.smsAisle = smsAisle;
	}
	
	public SmsTaskData getSmsTaskData() {
		return smsTaskData;
	}

	public void setSmsTaskData(SmsTaskData smsTaskData) {
		this.smsTaskData = smsTaskData;
	}
	@Override
	public FengChuangAisle clone(){
		FengChuangAisle p = null;
		try {
			p = (FengChuangAisle) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return p;
	}
	
}
