/*
 * Adapts one SMS gateway to the platform's BaseAisleAdapter contract. sendSinglePackage posts a
 * batch of mobiles through Client.mdsmssend and records one result per number, plus a package
 * record, through BaseAisle. queryReport polls the report endpoint and parses an XML-wrapped,
 * comma-separated report list. pushReport and pushReply parse data the gateway pushes back.
 * setParams fills the credentials and URLs that the send and report calls read, so it should run
 * before them; the error-code map is static and shared by every instance.
 */
package com.talviria.sms.addons.aisle;

import com.talviria.sms.service.data.SmsAisle;
import com.talviria.sms.service.data.SmsReply;
import com.talviria.sms.service.data.SmsReport;
import com.talviria.sms.service.data.SmsSendPackage;
import com.talviria.sms.service.data.SmsSendResult;
import com.talviria.sms.service.data.SmsTaskData;
import com.talviria.utils.DateUtil;
import com.talviria.utils.NetUtil;
import com.talviria.utils.StringUtil;
import com.talviria.utils.XmlUtil;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MaiDaoAisle implements BaseAisleAdapter {
	private static Logger logger = Logger.getLogger(MaiDaoAisle.class);
	/**
	 * Maps negative gateway error codes to display text for getReturnMessage; some codes share one
	 * text, such as -6 and -7 or -21 and -22.
	 */
	private static Map<Integer, Object> codeMap = null;
	public MaiDaoAisle(){
		// Only the first constructed instance fills the map; later instances reuse it.
		if (codeMap == null) {
			codeMap = new HashMap<Integer, Object>();
			codeMap.put(-2, "帐号/密码不正确");
			codeMap.put(-4, "余额不足支持本次发送");
			codeMap.put(-5, "数据格式错误");
			codeMap.put(-6, "参数有误");
			codeMap.put(-7, "参数有误");
			codeMap.put(-8, "流量控制错误");
			codeMap.put(-9, "扩展码权限错误");
			codeMap.put(-10, "内容长度长");
			codeMap.put(-11, "内部数据库错误");
			codeMap.put(-12, "序列号状态错误");
			codeMap.put(-14, "服务器写文件失败");
			codeMap.put(-17, "没有权限");
			codeMap.put(-19, "禁止同时使用多个接口地址");
			codeMap.put(-20, "相同手机号，相同内容重复提交");
			codeMap.put(-21, "Ip鉴权失败");
			codeMap.put(-22, "Ip鉴权失败");
			codeMap.put(-23, "缓存无此序列号信息");
			codeMap.put(-601, "序列号为空，参数错误");
			codeMap.put(-602, "序列号格式错误，参数错误");
			codeMap.put(-603, "密码为空，参数错误");
			codeMap.put(-604, "手机号码为空，参数错误");
			codeMap.put(-605, "内容为空，参数错误");
			codeMap.put(-606, "ext长度大于9，参数错误");
			codeMap.put(-607, "参数错误 扩展码非数字 ");
			codeMap.put(-608, "参数错误 定时时间非日期格式");
			codeMap.put(-609, "rrid长度大于18,参数错误 ");
			codeMap.put(-610, "参数错误 rrid非数字");
			codeMap.put(-611, "参数错误 内容编码不符合规范");
			codeMap.put(-623, "手机个数与内容个数不匹配");
			codeMap.put(-624, "扩展个数与手机个数不匹配");
			codeMap.put(-625, "定时时间个数与手机个数不匹配");
			codeMap.put(-626, "rrid个数与手机个数不匹配");
		}

	}

	/**
	 * Placeholder credentials that setParams replaces; getMd5Pwd and the request parameters read
	 * these fields.
	 */
	String sn = "YOUR_SN";
	String pwd = "YOUR_PASSWORD";
	
	/**
	 * Stays empty until setParams supplies sendUrl, and is passed unchanged to mdsmssend.
	 */
	String sendUrl = "";
	String reportUrl = "http://report.entinfo.cn:8060/reportservice.asmx/report";
	String replyUrl = "";
	String balanceUrl = "";
	
	String version = "V4";
	
	String sendMobile;
	int threadNumber;
	int singlePackageNumber;
	String aisleClassName;
	Long aisleId;
	/**
	 * Only stored for its getter and setter; sendSinglePackage uses its own parameter of the same
	 * name.
	 */
	SmsTaskData smsTaskData;
	SmsAisle smsAisle;

	/**
	 * Holds the JSON object last given to setParams, returned as is by getParams.
	 */
	JSONObject paramsObject = new JSONObject();

	/*
	 * 程序入口：查询状态报告
	 */
	public static void main(String[] args) throws Exception {

		// No setParams call here, so the poll runs with the placeholder credentials and the
		// default reportUrl.
		MaiDaoAisle maiDaoAisle = new MaiDaoAisle();
		maiDaoAisle.queryReport();

	}

	public boolean sendSinglePackage(SmsTaskData smsTaskData, List<String> mobileList) {
		boolean exsistSignlePackage = false;
		String result = null;
		String mobiles = StringUtil.arrayToString(mobileList);
		System.out.println("mobiles = " + mobiles +" text="+smsTaskData.getText());
		String content ="";
		try {
			// If encoding throws, content stays empty and the send still goes ahead with empty
			// content.
			content = URLEncoder.encode(smsTaskData.getText(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		Map<String, String> params = new HashMap<String, String>();

		params.put("sn", sn);
		params.put("pwd", pwd);
		params.put("mobile", StringUtil.arrayToString(mobileList));
		params.put("content", content);
		params.put("ext", "");
		params.put("stime", DateUtil.formatDateTime(smsTaskData.getTaskSendTime()));
		params.put("rrid", "");
		params.put("msgfmt", "");
		
		boolean submitResult = false;
		try{
			System.out.println("MaiDaoAisle sendUrl:"+sendUrl);
			// submitResult becomes true only when mdsmssend returns without throwing.
			result = new Client(sn,pwd).mdsmssend(sendUrl, params);
			submitResult =true;
		}catch(Exception e){
			e.printStackTrace();
		}
	
		if(submitResult && !result.equals("")){
			System.out.println("MaiDaoAisle sendSinglePackage:"+result);
			try{
				String smsId = smsTaskData.getTaskId().toString();
				String returnStateText ="";
				int returnState =-1;
				// A reply with no '-' is taken as the gateway message id; any '-' marks an error
				// code, e.g. "-4" parses to -4 and its map text becomes the package description.
				if(!result.contains("-")){
					smsId = result;
					returnState =0;
					List<SmsSendResult> smsSendResultList = new ArrayList<SmsSendResult>();
					for (String p : mobileList) {
						
						// The key is the MD5 of gateway id plus mobile, the same formula
						// queryReport and pushReport apply to a report's id and mobile, so a
						// report for this message yields the same key.
						String mid = StringUtil.string2MD5(smsId + p);
						SmsSendResult smsSendResult = new SmsSendResult(mid);
						smsSendResult.setTaskId(smsTaskData.getTaskId().toString());
						smsSendResult.setMobile(p);
						smsSendResult.setAisleId(aisleId);
						smsSendResult.setState(99);
						smsSendResultList.add(smsSendResult);
						// The method returns true only if the accepted batch held at least one
						// mobile; a rejected or failed send leaves it false.
						if (exsistSignlePackage == false) {
							exsistSignlePackage = true;
						}
					}
					BaseAisle.saveSendResult(smsSendResultList);
				}else{
					// On an error reply smsId is still the task id, so keys here are MD5(taskId +
					// mobile), as in the failed-call branch below.
					returnState =1;
					returnStateText = getReturnMessage(Integer.parseInt(result));
					List<SmsSendResult> smsSendResultList = new ArrayList<SmsSendResult>();
					for (String p : mobileList) {
						
						String mid = StringUtil.string2MD5(smsId + p);
						SmsSendResult smsSendResult = new SmsSendResult(mid);
						smsSendResult.setTaskId(smsTaskData.getTaskId().toString());
						smsSendResult.setMobile(p);
						smsSendResult.setAisleId(aisleId);
						smsSendResult.setState(21);
						smsSendResultList.add(smsSendResult);
					}
					BaseAisle.saveSendResult(smsSendResultList);
				}
				
				// A package record is saved for both accepted (state 0) and rejected (state 1)
				// replies; a thrown call or an empty reply saves none.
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
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			// Reached when the call threw or returned an empty string; every mobile gets state 21
			// keyed by task id plus mobile.
			List<SmsSendResult> smsSendResultList = new ArrayList<SmsSendResult>();
			for (String p : mobileList) {
				SmsSendResult smsSendResult = new SmsSendResult(StringUtil.string2MD5(smsTaskData.getTaskId().toString() + p));
				smsSendResult.setTaskId(smsTaskData.getTaskId().toString());
				smsSendResult.setMobile(p);
				smsSendResult.setAisleId(aisleId);
				smsSendResult.setState(21);
				smsSendResultList.add(smsSendResult);
			}
			BaseAisle.saveSendResult(smsSendResultList);
		}
		
		
		return exsistSignlePackage;
	}

	/**
	 * Sends no request and always returns false.
	 */
	public boolean queryReply() {

		boolean exsistReply = false;
		
		return exsistReply;
	}

	public boolean queryReport() {

		boolean exsistReport = false;
		Map<String, String> params = new HashMap<String, String>();

		params.put("sn", sn);
		// The report service gets the upper-cased MD5 of sn followed by pwd; this local variable
		// shadows the pwd field.
		String pwd = getMd5Pwd().toUpperCase();
		
		params.put("pwd", pwd);
		params.put("maxid", "1");
		
		String re = "";
		try{
			 re = NetUtil.post(reportUrl, params);
			 System.out.println("--------------->>>MaiDaoAisle re:" + re);
		
			 Document doc = XmlUtil.xmlToDoc(re);
			 Element el = doc.getDocumentElement();	
		
			 // The report lines are read as the text of the root element's first child.
			 String result = el.getFirstChild().getNodeValue();
			
			 System.out.println("--------------->>>MaiDaoAisle xml result:" + result);
			 if(result!=null){
				 // Lines shorter than 4 characters, such as a blank trailing line, are skipped.
				 String[] lists = StringUtil.split(result, "\n");

				 List<SmsReport> smsReportList = new ArrayList<SmsReport>();
				
				 for(int i=0; i<lists.length; i++){
					 if(lists[i].length()<4) continue;
					 
					 
					 // Fields are comma separated: index 2 is the mobile, 3 the message id, 4 the
					 // status and 5 the receive time. A line with fewer than six fields throws,
					 // and the catch then ends the whole poll before saveReport runs.
					 String[] items = StringUtil.split(lists[i],",");

					 //markId|destTermId|srcTermId|msgId|stat|recvTime
					 String smsId = items[3];
					 String mobile = items[2].trim();
					 String state = items[4].trim();
					 SmsReport smsReport = new SmsReport(StringUtil.string2MD5(smsId+mobile));
						
					 smsReport.setState(state);
					 System.out.println("MaiDaoAisle items: smsId:"+smsId + " mobile :"+mobile+",state:"+state);
					 //状态
					 if(state.equals("DELIVRD") || state.equals("0")){
						 smsReport.setStateCode(100);
					 }else{
						 smsReport.setStateCode(31);
					 }
					 smsReport.setMobile(mobile);
					 smsReport.setReceiveDate(items[5].trim());
					 smsReportList.add(smsReport);
					 if(exsistReport==false) exsistReport = true;
				 }
				 // Saved once after the loop, even when no line qualified.
				 BaseAisle.saveReport(smsReportList);
			 }
		 	}catch(Exception ex){
			 ex.printStackTrace();
		 }
		return exsistReport;
	}

	public String pushReport(Map<String,String> params) {
		
		
		// Reports arrive as one "args" string of semicolon-separated records; a missing value
		// returns "error", and any other input returns "0".
		String re = params.get("args");
		if(re == null) return "error";
		System.out.println("pushReport:"+re);
		
		// A payload of 10 characters or fewer is ignored, and so is each record of that length.
		if (re.length() > 10) {
			
			String[] lists = StringUtil.split(re, ";");

			List<SmsReport> smsReportList = new ArrayList<SmsReport>();

			for(int i=0; i<lists.length; i++){
				 if(lists[i].length()<=10) continue;
				 String[] items = StringUtil.split(lists[i],",");

				 //错误编码|SequenceId|destTermId|smsId|状态|接收时间
				 String smsId = items[3];
				 String mobile = items[2].trim();
				 String state = items[4].trim();
				 SmsReport smsReport = new SmsReport(StringUtil.string2MD5(smsId+mobile));
					
				 smsReport.setState(state);
				 //状态
				 if(state.equals("DELIVRD") || state.equals("0")){
					 smsReport.setStateCode(100);
				 }else{
					 smsReport.setStateCode(31);
				 }
				 smsReport.setMobile(mobile);
				 smsReport.setReceiveDate(items[5].trim());
				 smsReportList.add(smsReport);
			}
			BaseAisle.saveReport(smsReportList);
		}
		return "0";
	}

	public String pushReply(Map<String, String> params) {
		
		// Expects a JSON string with text, mobile and reply_time keys. Any parse or lookup
		// exception is caught and "ok" is still returned.
		String re = params.get("sms_reply");
		System.out.println("ManDaoAisle queryReply:" + re);

		//JSON with the fields mobile, text, reply_time and code

		try {
			System.out.println("ManDaoAisle pushReply======>>>>>>>urldecode:" + re);
			JSONObject jsonRe = JSONObject.fromObject(re);
			System.out.println("ManDaoAisle pushReply======>>>>>>>json:" + jsonRe);
			if (jsonRe != null) {
				String id = "0";
				String content = jsonRe.getString("text");
				String from_mobile = jsonRe.getString("mobile");
				String rec_time = jsonRe.getString("reply_time");

				// Every reply is saved with id "0" and aisle code "2"; the reply time is only
				// printed.
				SmsReply reply = new SmsReply(id);
				reply.setMobile(from_mobile);
				reply.setContent(content);

				reply.setAisleCode("2");
				reply.setAisleId(aisleId);

				BaseAisle.saveReply(this, reply);

				System.out.println("id=" + id + ", content=" + content + from_mobile + rec_time);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "ok";
	}

	/**
	 * An unknown code falls back to its own digits, e.g. -3 is not in the map, so the result is
	 * "-3".
	 */
	public String getReturnMessage(Integer code) {
	
		Object message = codeMap.get(code);
		// unknown codes fall back to the code itself
		return message == null ? String.valueOf(code) : message.toString();
	}

	
	/**
	 * Balance lookup is not supported by this adapter and returns null.
	 */
	public Double queryBalance() {
		return null;
	}

	public JSONObject getParams() {
		return paramsObject;
	}

	/**
	 * Reads exactly sn, pwd, sendUrl and reportUrl from the JSON; replyUrl and balanceUrl keep
	 * their defaults.
	 */
	public void setParams(JSONObject param) {

		paramsObject = param;
		sn = param.getString("sn");
		pwd = param.getString("pwd");
		sendUrl = param.getString("sendUrl");
		reportUrl = param.getString("reportUrl");

	}

	/**
	 * MD5 of sn concatenated directly with pwd, no separator.
	 */
	public String getMd5Pwd() {
		return StringUtil.string2MD5(sn + pwd);
	}

	/**
	 * Current local time as 14 digits in yyyyMMddHHmmss order.
	 */
	public String getTimestamp() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	public Long getAisleId() {
		return aisleId;
	}

	public void setAisleId(Long id) {
		aisleId = id;
	}

	public int getThreadNumber() {
		return threadNumber;
	}

	public void setThreadNumber(int num) {
		threadNumber = num;
	}

	public int getSinglePackageNumber() {
		return singlePackageNumber;
	}

	public void setSinglePackageNumber(int n) {
		singlePackageNumber = n;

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
	public MaiDaoAisle clone() {
		MaiDaoAisle p = null;
        try {
			p = (MaiDaoAisle) super.clone();
        } catch (CloneNotSupportedException e) {
			e.printStackTrace();
        }
        return p;
	}
}
