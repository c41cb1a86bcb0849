/*
 * Adapts one SMS provider's HTTP API to the BaseAisleAdapter contract. It submits a package of
 * mobiles, pulls or receives pushed delivery reports and replies, and hands the parsed rows to
 * BaseAisle's save methods. Before each outgoing call the shared timestamp field is set first, and
 * the sign field is then computed from it, so the two must be refreshed in that order. Send
 * results and reports are both keyed by the MD5 of the provider's sid plus the mobile, which lets
 * a later report find the row written at send time. Connection settings start from the field
 * defaults and are replaced through setParams.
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

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class QxxtAisle implements BaseAisleAdapter {
	private static Logger logger = Logger.getLogger(QxxtAisle.class);
	/**
	 * Shared by all instances and filled by the first constructor call; getReturnMessage uses it
	 * to turn a provider response code into the text stored on a failed package.
	 */
	private static Map<Integer, Object> codeMap = null;
	
	public QxxtAisle() {
		// Later instances find the map already built and skip the fill.
		if (codeMap == null) {
			codeMap = new HashMap<Integer, Object>();
			codeMap.put(0, "请求成功");
			codeMap.put(1, "Key无效");
			codeMap.put(2, "没有分配用户通道");
			codeMap.put(3, "手机号码无效");
			codeMap.put(4, "账户余额不足");
			codeMap.put(5, "扣费失败");
			codeMap.put(6, "内容包含敏感词");
			codeMap.put(7, "参数不足或参数内容为空");
			codeMap.put(8, "账号已停用");
			codeMap.put(9, "短信签名内容有误");
			codeMap.put(21, "账户不存在");
		}
	} 
	
	String uid = "18";//短信平台用户id
	String account = "10020";//账户(V3签名使用)
	String key = "YOUR_API_KEY";//短信平台用户key
	String iid = "120";//通道号
	
	/**
	 * sign and timestamp are instance fields rewritten by every request method, and getSign reads
	 * timestamp from here rather than taking a parameter.
	 */
	String sign = "";//验证参数
	String timestamp = "";
	//短信发送地址
	String sendUrl = "http://192.168.1.119:9080/v4/sms/send.do";
	String reportUrl = "http://192.168.1.119:9080/v4/sms/pull_status.do";//拉取状态报告
	String replyUrl = "http://192.168.1.119:9080/v4/sms/get_reply.do";//拉取回复
	String balanceUrl = "http://192.168.1.119:9080/v4/sms/get_balance.do";//获取余额
	String version = "V4";
	
	String sendMobile;
	int threadNumber;
	
	//单个短信包的最大号码数，限制每个短信包的蠕达号码不能超过该数值
	int singlePackageNumber;
	
	//通道实现类
	String aisleClassName;
	
	//通道的id
	Long aisleId;
	
	//短信请求实体
	SmsTaskData smsTaskData;
	
	//短信通道
	SmsAisle smsAisle;
	
	//通道参数对象
	JSONObject paramsObject = new JSONObject();

	/**
	 * Runs a single report pull using the field defaults, since setParams is never called here.
	 */
	public static void main(String s[]){
		QxxtAisle aisle = new QxxtAisle();
		aisle.queryReport();
	}
	
	/**
	 * 发送短信
	 * 
	 * @param smsTaskData 请求参数类
	 * @param mobileList 本次请求的号码列表
	 * @return 是否执行了实际的发送动作
	 */
	public boolean sendSinglePackage(final SmsTaskData smsTaskData, List<String> mobileList) {
		// Becomes true only when the provider answers code 0 and mobileList has at least one
		// entry, so an accepted but empty list still returns false.
		boolean exsistSignlePackage = false;

		String mobiles = StringUtil.arrayToString(mobileList);// 将号码列表拼接成字符串

        System.out.println("mobiles = "+mobiles+" text="+smsTaskData.getText());
		// The timestamp must be assigned before getSign runs, because the signature is built from
		// the current field value.
		timestamp = getTimestamp(); // 发送时间戳
		// This method always signs with the uid form, whatever the version field says, while
		// queryReply and queryReport choose between getSign and getSignV3.
		sign = getSign(); // 获取鉴权字符串
		// 定义内容，将发送内容转化为uft8以便转化成url编码
		String content = "";
		try {
			content = URLEncoder.encode(smsTaskData.getText(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("timestamp", timestamp);
		params.put("sign", sign);
		params.put("mobile", StringUtil.arrayToString(mobileList));
		params.put("text", content);
		params.put("iid", iid);
		params.put("callback_url", smsTaskData.getCallbackUrl());
		
		JSONObject jsonRe = null;
		boolean submitResult = false;
		try {
			//发送请求
			System.out.println("CCsmsAisle sendUrl:" + sendUrl);
			// A thrown exception leaves submitResult false, which sends control to the else branch
			// that marks every mobile as failed.
			String re = NetUtil.sendPost(this.sendUrl, params);// 取得返回信息
			jsonRe = JSONObject.fromObject(re);
			submitResult = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(submitResult && jsonRe != null) {
			System.out.println("CCsmsAisle sendSinglePackage:" + jsonRe);
			try {
				Integer code = -1;// 返回结果状态码
				String smsId = smsTaskData.getTaskId().toString();//提交失败时采用请求提交时的任务号作为id
				String returnStateText = "";
				int returnState = -1;
				
				code = jsonRe.getInt("code");// 解析返回结果

				System.out.println("CCsmsAisle code:" + code);
				if (code == 0) {// 如果code=0，则代表提交成功
					// The provider's sid replaces the task id, so each result id becomes MD5(sid +
					// mobile), the same key that queryReport and pushReport compute when they
					// build SmsReport.
					smsId = jsonRe.getJSONObject("result").getString("sid");
					returnState = 0;
					// 存储提交结果
					List<SmsSendResult> smsSendResultList = new ArrayList<SmsSendResult>();
					for (String p : mobileList) {
						String mid = StringUtil.string2MD5(smsId + p);
						SmsSendResult smsSendResult = new SmsSendResult(mid);
						smsSendResult.setTaskId(smsTaskData.getTaskId().toString());
						smsSendResult.setMobile(p);
						smsSendResult.setAisleId(aisleId);
						// State 99 marks an accepted submission that is still waiting for a
						// report; a report later sets state code 100 or 31 under the same id.
						smsSendResult.setState(99);
						smsSendResultList.add(smsSendResult);

						if(!exsistSignlePackage) {
							exsistSignlePackage = true;
						}
					}
					BaseAisle.saveSendResult(smsSendResultList);
				} else {// 此时代表提交发生异常，记录错误编号并保存到数据库中
					returnState = 1;
					// An unknown code is stored as its own number in text, for example code 12
					// gives "12".
					returnStateText = getReturnMessage(code);
					// 存储提交结果
					List<SmsSendResult> smsSendResultList = new ArrayList<SmsSendResult>();
					for (String p : mobileList) {
						// Here smsId still holds the task id, so failed rows are keyed MD5(taskId
						// + mobile), the same way as in the network-failure branch.
						String mid = StringUtil.string2MD5(smsId + p);
						SmsSendResult smsSendResult = new SmsSendResult(mid);
						smsSendResult.setTaskId(smsTaskData.getTaskId().toString());
						smsSendResult.setMobile(p);
						smsSendResult.setAisleId(aisleId);
						smsSendResult.setState(21);// 21，号码错误(表示向这个号码发送短信发生错误)
						smsSendResultList.add(smsSendResult);
					}
					BaseAisle.saveSendResult(smsSendResultList);
				}
				
				// A package record is written for both the accepted and the rejected outcome. It
				// reads smsAisle.getId(), so setSmsAisle must be called before sending.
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
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			//记录提交结果
			List<SmsSendResult> smsSendResultList = new ArrayList<SmsSendResult>();
			for(String p : mobileList){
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
	 * 查询回复信息
	 */
	public boolean queryReply() {
		boolean exsistReply = false; // 定义是否有回复状态
		boolean successJson = true;
		timestamp = getTimestamp();
		// Only the exact string "V3" selects the account-based signature; any other version,
		// including "V4", uses uid.
		if (version.equals("V3")) {// 根据版本不同选择不同的鉴权字符串字段
			sign = getSignV3();
		} else {
			sign = getSign();
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("timestamp", timestamp);
		params.put("sign", sign);
		// 起始时间为当前时间往前推84分钟
		params.put("start_time", DateUtil.formatDateTime(new Date(new Date().getTime() - 5040000l)));
		params.put("end_time", DateUtil.formatDateTime());
		params.put("page_size", "20");
		params.put("page_num", "1");
		JSONObject jsonRe = null;
		try {
			String re = NetUtil.sendPost(this.replyUrl, params);// 取得返回信息

			System.out.println("返回re："+re);
			jsonRe = JSONObject.fromObject(re);
			System.out.println("re=" + re + " =" + URLEncoder.encode(re, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			// A failed request or parse skips all parsing below, and the method returns false.
			successJson = false;
			 System.out.println("replyUrl:" + replyUrl);
		}

		System.out.println("CCsmsAisle queryReply:" + jsonRe);
		if(successJson) {
			try {
				//解析结果集
				int code = jsonRe.getInt("code");// 解析返回结果
				if(code == 0) {
					JSONArray jsonArray = jsonRe.getJSONArray("sms_reply");
					Iterator<Object> it = jsonArray.iterator();
					List<SmsReply> smsReplieList = new ArrayList<SmsReply>();
					while (it.hasNext()) {
						JSONObject ob = (JSONObject) it.next();
						// Every reply is created with id "0". The reply time is read but only
						// printed and never stored on SmsReply.
						String id = "0";
						String content = "";
						String from_mobile = "";
						String rec_time = "";
						if (ob.getString("text") != null) {
							content = ob.getString("text");
						}
						if (ob.getString("mobile") != null) {
							from_mobile = ob.getString("mobile");
						}
						if (ob.getString("reply_time") != null) {
							rec_time = ob.getString("reply_time");
						}
						SmsReply reply = new SmsReply(id);
						reply.setMobile(from_mobile);
						reply.setContent(content);
						reply.setAisleCode("2");
						reply.setAisleId(aisleId);
						smsReplieList.add(reply);

						System.out.println("id=" + id + ", content=" + content + from_mobile + rec_time);
						
						if(!exsistReply) { //标记存在回复
							exsistReply = true;
						}
					}
					// The whole batch is saved in one call, together with this adapter instance.
					BaseAisle.saveReply(this, smsReplieList);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return exsistReply;
	}

	/**
	 * 查询状态报告
	 */
	public boolean queryReport() {
		boolean exsistReport = false; //标记是否存在状态报告
		boolean successJson = true;
		timestamp = getTimestamp();
		if (version.equals("V3")) {// 根据版本不同选择不同的鉴权字符串字段
			sign = getSignV3();
		} else {
			sign = getSign();
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("timestamp", timestamp);
		params.put("sign", sign);

		JSONObject jsonRe = null;
		try {
			System.out.println(">>>>>>>>>>>>>>>>>>>- reportUrl:"+reportUrl);
			// Unlike the other requests, this uses NetUtil.post with an explicit UTF-8 charset.
			String re = NetUtil.post(this.reportUrl, params, "UTF-8");// 取得返回信息
			System.out.println("!!!!!!!>re:"+re);
			jsonRe = JSONObject.fromObject(re);
		} catch (Exception e) {
			e.printStackTrace();
			successJson = false;
			System.out.println("reportUrl:" + reportUrl);
		}
		
		try{
			System.out.println("CCsmsAisle queryReport:" + jsonRe);
		} catch (Exception e) {
			e.printStackTrace();
			successJson = false;
		}
		
		try {
			// Rows are saved only when the response parsed and its code is 0; any other code
			// returns false without saving.
			if(successJson && jsonRe != null && jsonRe.getInt("code") == 0) {
				int code = jsonRe.getInt("code");// 解析返回结果
				if(code == 0) {
					JSONArray jsonArray = jsonRe.getJSONArray("sms_status");
					Iterator<Object> it = jsonArray.iterator();
					List<SmsReport> smsReportList = new ArrayList<SmsReport>();
					while (it.hasNext()) {
						JSONObject ob = (JSONObject) it.next();
						String smsId = ob.getString("sid");
						String reportTime = ob.getString("user_receive_time");
						String status = ob.getString("state");
						String to_mobile = ob.getString("mobile");
						// The id is MD5(sid + mobile), which matches the row created by
						// sendSinglePackage on an accepted submission.
						SmsReport smsReport = new SmsReport(StringUtil.string2MD5(smsId + to_mobile));
						smsReport.setMobile(to_mobile);
						smsReport.setState(status);
						// A substring check, so any state containing DELIVRD maps to 100, and
						// every other state, including an empty one, maps to 31.
						if(status.indexOf("DELIVRD")!=-1){
							smsReport.setStateCode(100);
						}else{
							smsReport.setStateCode(31);
						}
						smsReport.setReceiveDate(reportTime);
						
						System.out.println("smsId=" + smsId + ",mobile=" + to_mobile + ",status=" + status + "," + reportTime);
						smsReportList.add(smsReport);
						if(!exsistReport) {
							exsistReport = true;
						}
					}
					BaseAisle.saveReport(smsReportList);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exsistReport;
	}

	/**
	 * 推送状态报告
	 */
	public String pushReport(Map<String,String> params){
		// The pushed value is a URL-encoded JSON array under sms_status. It is decoded with UTF-8
		// and then parsed the same way as queryReport's rows.
		String re = params.get("sms_status");
		try {
			String urldecode = URLDecoder.decode(re,"UTF-8");
			System.out.println("pushReport======>>>>>>>urldecode:" + urldecode);
			JSONArray jsonArray = JSONArray.fromObject(urldecode);
			if(jsonArray != null && jsonArray.size() > 0) {
				System.out.println("pushReport======>>>>>>>jsonArray:" + jsonArray);
				if(jsonArray != null && jsonArray.size() != 0) {
					Iterator<Object> it = jsonArray.iterator();
					List<SmsReport> smsReportList = new ArrayList<SmsReport>();
					while (it.hasNext()) {
						JSONObject ob = (JSONObject) it.next();
						String smsId = ob.getString("sid");
						String to_mobile = ob.getString("mobile");
						String status = ob.getString("state");
						String reportTime = ob.getString("user_receive_time");
						
						SmsReport smsReport = new SmsReport(StringUtil.string2MD5(smsId + to_mobile));
						smsReport.setMobile(to_mobile);
						smsReport.setState(status);
						if(status.indexOf("DELIVRD")!=-1){
							smsReport.setStateCode(100);
						}else{
							smsReport.setStateCode(31);
						}
						smsReport.setReceiveDate(reportTime);
						smsReportList.add(smsReport);
						System.out.println("smsId=" + smsId+",mobile="+to_mobile+",status="+status+reportTime);
					}
					BaseAisle.saveReport(smsReportList);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Always returns null, whether the rows were saved or parsing failed.
		return null;
	}
	
	/**
	 * 推送回复内容
	 */
	public String pushReply(Map<String,String> params){
		// A pushed reply is a single URL-encoded JSON object, not an array, and is saved through
		// the single-reply form of saveReply.
		String re = params.get("sms_reply");
		System.out.println("CCsmsAisle queryReply:" + re);
		try {
			String urldecode = URLDecoder.decode(re,"UTF-8");
			System.out.println("pushReply======>>>>>>>urldecode:" + urldecode);
			JSONObject jsonRe = JSONObject.fromObject(urldecode);
			System.out.println("pushReply======>>>>>>>json:" + jsonRe);
			if(jsonRe != null) {
				String id = "0";
				String content = jsonRe.getString("text");
				String from_mobile = jsonRe.getString("mobile");
				String rec_time = jsonRe.getString("reply_time");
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
		// Answers "ok" even when decoding or saving threw, because the catch block only prints the
		// error.
		return "ok";
	}

	/**
	 * 获取返回信息，未知的返回码直接返回其数值
	 */
	public String getReturnMessage(Integer code) {
		Object message = codeMap.get(code);
		return message == null ? String.valueOf(code) : message.toString();
	}

	/**
	 * 获取通道当前帐号余额，此通道不支持
	 */
	public Double queryBalance() {
		return null;
	}

	public JSONObject getParams() {
		return paramsObject;
	}

	public void setParams(JSONObject param) {
		// Keeps the whole object for getParams and overwrites each connection field. The uid,
		// account, key and timestamp fields feed the signatures, and the version field decides
		// which signature the query methods use.
		this.paramsObject = param;
		
		this.uid = param.getString("uid");
		this.account = param.getString("account");
		this.key = param.getString("key");
		this.iid = param.getString("iid");
		this.sendUrl = param.getString("sendUrl");
		this.reportUrl = param.getString("reportUrl");
		this.replyUrl = param.getString("replyUrl");
		this.balanceUrl = param.getString("balanceUrl");
		this.version = param.getString("version");
	}
	
	/**
	 * 获取签名(md5编码)
	 */
	public String getSign() {
		// The three values are joined with no separator before hashing, so the result depends on
		// their exact string forms.
		String signOld = this.uid + key + timestamp;
		String sign = StringUtil.string2MD5(signOld);
		System.out.println("签名：" + sign);
		return sign;
	}

	/**
	 * 获取V3签名(md5编码)，使用account参与签名
	 */
	public String getSignV3() {
		String signOld = this.account + key + timestamp;
		String sign = StringUtil.string2MD5(signOld);
		System.out.println("签名：" + sign);
		return sign;
	}

	/**
	 * 获取时间戳字符串19580522121245
	 */
	public String getTimestamp() {
		// A new formatter is built on every call, giving 14 digits at second precision.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
	
	public Long getAisleId() {
		return aisleId;
	}

	public void setAisleId(Long id) {
		this.aisleId = id;
	}

	public int getThreadNumber() {
		return threadNumber;
	}

	public void setThreadNumber(int num) {
		this.threadNumber = num;
	}

	public int getSinglePackageNumber() {
		return singlePackageNumber;
	}

	public void setSinglePackageNumber(int n) {
		this.singlePackageNumber = n;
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

	/**
	 * 克隆产生新的实例对象
	 */
	@Override
	public QxxtAisle clone() {
		QxxtAisle p = null;
		try {
			// This is Object's shallow copy, so the copy shares paramsObject, smsAisle and
			// smsTaskData with the original. If cloning is refused, the error is printed and null
			// is returned.
			p = (QxxtAisle) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return p;
	}
}
