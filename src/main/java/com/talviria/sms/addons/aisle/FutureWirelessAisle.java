/*
 * Sends SMS batches to an HTTP gateway and turns its replies, and the delivery reports and inbound
 * messages it pushes back, into the application's result, report and reply records. setParams
 * loads the gateway URLs and credentials from a JSON object, and setSmsAisle and setAisleId must
 * be called before sendSinglePackage, because both ids are written into the saved records.
 * sendSinglePackage posts one signed batch, parses the line-based reply and saves per-number
 * results plus one package record through BaseAisle. pushReport and pushReply handle gateway
 * callbacks, while the polling queries return fixed values. The sendSms overloads post to their
 * own URL with their own password field and only print the response.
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

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class FutureWirelessAisle implements BaseAisleAdapter {
	private static Logger logger = Logger.getLogger(FutureWirelessAisle.class);
	private static Map<Integer, String> codeMap = null;
	{
		// The map is static but filled from an instance initializer, so the null check makes only
		// the first constructed instance fill it; codes 0 and 29 map to the same text.
		if (codeMap == null) {
			codeMap = new HashMap<Integer, String>();
			codeMap.put(0, "发送成功");
			codeMap.put(8, "流量超过限制");
			codeMap.put(13, "目标号码在黑名单中");
			codeMap.put(15, "通道不支持该目标号码");
			codeMap.put(29, "发送成功");
		}
	}
	
	
	
	/**
	 * Defaults only; setParams replaces all seven of these values but not smsSvcUrl or password
	 * below.
	 */
	private String sendUrl = "http://203.0.113.10:8860";
	private String reportUrl = "http://203.0.113.10:8860/?action=GetToken&cust_code=YOUR_CUST_CODE";
	private String replyUrl = "http://203.0.113.10:8860/GetToken&cust_code=YOUR_CUST_CODE";
	private String balanceUrl = "http://203.0.113.10:8860/GetToken";
	private String username = "YOUR_USERNAME";
	private String pwd = "YOUR_PASSWORD";
	
	private String cust_code = "YOUR_CUST_CODE";
	
	JSONObject paramsObject = new JSONObject();
	String sendMobile;
	int threadNumber,singlePackageNumber;
	String aisleClassName;
	Long aisleId;
	SmsTaskData smsTaskData;
	SmsAisle smsAisle;


	/**
	 * Returns true only when at least one reply row was parsed into a result; failures of any kind
	 * return false after saving per-number records where possible.
	 */
	public boolean sendSinglePackage(SmsTaskData smsTaskData, List<String> mobileList) {
		boolean exsistSignlePackage = false;
		String mobiles = StringUtil.arrayToString(mobileList);
		logger.info("mobiles = "+mobiles+" text="+smsTaskData.getText());
		String content = smsTaskData.getText();
		try {
			// If encoding fails, the raw text is used both as content and in the signature, so the
			// two always match.
			content = URLEncoder.encode(smsTaskData.getText(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The signature covers the URL-encoded content, not the plain text, followed by pwd.
		String sign = StringUtil.string2MD5(content + pwd);// md5（短信内容+密码）
		Map<String, String> params = new HashMap<String, String>();
		params.put("cust_code", cust_code);// 由接口提供
		params.put("sp_code", "");// 扩展号码
		params.put("destMobiles", StringUtil.arrayToString(mobileList));// 拟发送的目标号码
		params.put("content", content);
		params.put("sign", sign);
		String re = "{\"uid\":\"\",\"status\":\"success\",\"respCode\":\"0\",\"respMsg\":\"提交成功！\",\"totalChargeNum\":1,\"result\":[{\"msgid\":\"59106104261934004280\",\"mobile\":\"13800000000\",\"code\":\"0\",\"msg\":\"提交成功.\",\"chargeNum\":1,\"uid\":\"14000000000\"}]}";
		boolean submitResult = false;
		try {
			re = NetUtil.sendPostLine(sendUrl, params);
			// The gateway reply is URL-decoded before it is searched for SUCCESS and split into
			// rows.
			re = URLDecoder.decode(re, "UTF-8");
			submitResult = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(!submitResult){
			// Transport failure: each number gets state 21 and an id of MD5(taskId + mobile), so
			// resending the same number in the same task produces the same id.
			String smsId = smsTaskData.getTaskId().toString();
			for(String p:mobileList){
				SmsSendResult smsSendResult = new SmsSendResult(StringUtil.string2MD5(smsId+p));
				smsSendResult.setTaskId(smsTaskData.getTaskId().toString());
				smsSendResult.setMobile(p);
				smsSendResult.setAisleId(this.aisleId);
				smsSendResult.setState(21);
				BaseAisle.saveSendResult(smsSendResult);
			}
		}else {
			System.out.println("FutureWirelessAisle sendSinglePackage:" + re);

			try{
				String smsId = smsTaskData.getTaskId().toString();
				int returnState = -1;
				String returnMessage = "";
				if (re.indexOf("SUCCESS") != -1) {
					// SUCCESS：提交成功
					String[] rows = StringUtil.split(re, "\r\n");

					// Rows of 30 characters or fewer are skipped; a data row such as
					// "13800000000:59106104261934004280:0" (34 characters) splits into mobile,
					// message id and code, and code "0" gives state 99 while any other gives 27.
					for (int i = 0; i < rows.length; i++) {
						if (rows[i].length() > 30) {
							String[] items = StringUtil.split(rows[i], ":");
							SmsSendResult smsSendResult = new SmsSendResult(items[1]);
							smsSendResult.setTaskId(smsTaskData.getTaskId().toString());
							smsSendResult.setAisleId(this.aisleId);
							smsSendResult.setMobile(items[0].trim());
							if (items[2].equals("0")) {
								returnState = 0;
								smsSendResult.setState(99);
							} else {
								returnState = 1;
								smsSendResult.setState(27);
							}
							// returnState and returnMessage keep the values of the last parsed
							// row, so the package record reflects only that number's outcome.
							returnMessage = getReturnMessage(items[2]);
							BaseAisle.saveSendResult(smsSendResult);
							if (!exsistSignlePackage)// 通知task已有新单批次短信
								exsistSignlePackage = true;
						}
					}

				} else {// 回复中没有SUCCESS时，判为短信批次发送失败
					// A reply without SUCCESS marks every number with state 27, using the same
					// MD5(taskId + mobile) ids as the transport-failure path.
					returnState = 1;
					for (String p : mobileList) {
						SmsSendResult smsSendResult = new SmsSendResult(StringUtil.string2MD5(smsId + p));
						smsSendResult.setTaskId(smsTaskData.getTaskId().toString());
						smsSendResult.setMobile(p);
						smsSendResult.setAisleId(this.aisleId);
						smsSendResult.setState(27);
						BaseAisle.saveSendResult(smsSendResult);
					}
				}

				//生成短信批次
				SmsSendPackage smsSendPackage = new SmsSendPackage();
				smsSendPackage.setTaskId(smsTaskData.getTaskId());
				smsSendPackage.setUserId(smsTaskData.getUserId());
				smsSendPackage.setParams("");
				smsSendPackage.setResult("");
				smsSendPackage.setState(returnState);
				// The package takes its aisle id from smsAisle while the per-number results use
				// the aisleId field, so both must be set.
				smsSendPackage.setAisleId(smsAisle.getId());
				smsSendPackage.setContent(smsTaskData.getText());
				smsSendPackage.setDescribe(returnMessage);
				smsSendPackage.setPhoneAll(mobiles);
				smsSendPackage.setPhoneNum(mobileList.size());
				// Any exception in this block, including a non-numeric code in getReturnMessage,
				// skips saving the package but keeps results already saved.
				BaseAisle.saveSendPackage(smsSendPackage);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return exsistSignlePackage;
	}
	
	
	
	/**
	 * Unknown codes come back unchanged, e.g. "8" maps to its text but "99" returns "99"; a
	 * non-numeric code throws NumberFormatException.
	 */
	public String getReturnMessage(String code) {
		String message = codeMap.get(Integer.parseInt(code));
		return message == null ? code : message;
	}



	public boolean queryReply() {
		return false;
	}

	public boolean queryReport() {
		return false;
	}


	public Double queryBalance() {
		return null;
	}



	/**
	 * Expects the "report" parameter as records joined by "^", each "msgid,mobile,state,date";
	 * returns "error" when the parameter is missing and an empty string otherwise.
	 */
	public String pushReport(Map<String, String> params) {

		String re = params.get("report");
		if (re == null)
			return "error";

		System.out.println("pushReport:"+re);
		// Payloads and records of 10 characters or fewer are ignored; only state DELIVRD gets code
		// 100, every other state gets 31.
		if (re.length() > 10) {
			String[] lists = StringUtil.split(re, "^");
			for (int i = 0; i < lists.length; i++) {
				if (lists[i].length() > 10) {
					String[] items = StringUtil.split(lists[i], ",");
					String smsId = items[0];
					String mobile = items[1].trim();
					String state = items[2].trim();
					SmsReport smsReport = new SmsReport(smsId);
					smsReport.setState(state);
					if (state.equals("DELIVRD"))
						smsReport.setStateCode(100);
					else
						smsReport.setStateCode(31);
					smsReport.setMobile(mobile);
					smsReport.setReceiveDate(items[3].trim());
					BaseAisle.saveReport(smsReport);
				}
			}
		}
		return "";
	}



	/**
	 * Every reply is saved with id "0", and getSmsAisle() must be non-null or this throws before
	 * saving.
	 */
	public String pushReply(Map<String, String> params) {
		String msg_id = params.get("msg_id");
		String mobile = params.get("src_mobile");
		String msg = params.get("msg_content");
		String destnumber = params.get("sp_code");

		SmsReply reply = new SmsReply("0");
		reply.setMobile(mobile);
		reply.setContent(msg);
		reply.setAisleCode(destnumber);
		reply.setAisleId(this.getSmsAisle().getId());
		BaseAisle.saveReply(this, reply);

		return null;
	}
	
	
	
	
	
	protected String smsSvcUrl = "http://203.0.113.10:8860";
	protected String password = "YOUR_PASSWORD";
	protected String sp_code = "";

	
	/**
	 * The three-argument and shorter overloads delegate to sendSms2 with the sp_code field or task
	 * id 0, not to the four-argument sendSms.
	 */
	public void sendSms(String mobiles, String content) throws IOException {
		
		sendSms2(mobiles, content, sp_code, 0);

	}

	public void sendSms(String mobiles, String content, long task_id)
			throws IOException {
		
		sendSms2(mobiles, content, sp_code, task_id);

	}

	public void sendSms(String mobiles, String content, String sp_code)
			throws IOException {
		
		
		sendSms2(mobiles, content, sp_code, 0);

	}

	/**
	 * Builds the same signed form as sendSinglePackage but signs with the password field and posts
	 * to smsSvcUrl with an added task_id; POST errors are only printed, leaving re empty.
	 */
	public void sendSms2(String mobiles, String content, String sp_code,
			long task_id) throws IOException {
		
		String urlencContent = URLEncoder.encode(content, "utf-8");
		String sign = StringUtil.string2MD5(urlencContent + password);// md5（短信内容+密码）
		Map<String, String> params = new HashMap<String, String>();
		params.put("content", urlencContent);
		params.put("destMobiles", mobiles);// 拟发送的目标号码
		params.put("sign", sign);
		params.put("cust_code", cust_code);// 由接口提供
		params.put("sp_code", sp_code);// 扩展号码
		params.put("task_id", String.valueOf(task_id));

		String re = "";
		try {
			re = NetUtil.sendPostLine(smsSvcUrl, params);
			re = URLDecoder.decode(re, "UTF-8");
			logger.info(" send url="+smsSvcUrl+" re:"+re);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println(re);

		String[] lines = StringUtil.split(re, "\r\n");
		for (int i = 0; i < lines.length; i++) {
			System.out.println(i + " - " + lines[i]);
		}

	}

	/**
	 * Posts a hand-built form body over URLConnection with a 30-second read timeout; unlike
	 * sendSms2 it lets IOExceptions from the connection propagate.
	 */
	public void sendSms(String mobiles, String content, String sp_code,
			long task_id) throws IOException {
		
		String urlencContent = URLEncoder.encode(content, "utf-8");
		String sign = StringUtil.string2MD5(urlencContent + password);// md5（短信内容+密码）
		String postData = "content=" + urlencContent + "&destMobiles="
				+ mobiles + "&sign=" + sign + "&cust_code=" + cust_code
				+ "&sp_code=" + sp_code + "&task_id=" + task_id;

		System.err.println(postData);
		URL myurl = new URL(smsSvcUrl);
		URLConnection urlc = myurl.openConnection();
		urlc.setReadTimeout(30000);
		urlc.setDoOutput(true);
		urlc.setDoInput(true);
		urlc.setAllowUserInteraction(false);
		DataOutputStream server = new DataOutputStream(urlc.getOutputStream());
		server.write(postData.getBytes("utf-8"));
		server.close();
		BufferedReader in = new BufferedReader(new InputStreamReader(urlc
				.getInputStream(), "utf-8"));
		String resXml = "";
		String s = "";
		// Each line read gets "\r\n" appended, so the printed text keeps the reply's row layout.
		while ((s = in.readLine()) != null) {
			resXml += s + "\r\n";
		}
		in.close();

		System.out.println("接收数据=" + URLDecoder.decode(resXml, "utf-8"));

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



	public JSONObject getParams() {
		return paramsObject;
	}



	/**
	 * JSONObject.getString throws when a key is absent, so a partial object can leave some fields
	 * replaced and the rest at their previous values.
	 */
	public void setParams(JSONObject param) {
		paramsObject = param;
		sendUrl = param.getString("sendUrl");
		reportUrl = param.getString("reportUrl");
		replyUrl = param.getString("replyUrl");
		balanceUrl = param.getString("balanceUrl");
		username = param.getString("username");
		pwd = param.getString("pwd");
		cust_code = param.getString("cust_code");
		
	}



	/**
	 * Object.clone makes a shallow copy, so the clone shares paramsObject, smsAisle and
	 * smsTaskData with the original; if cloning is refused this returns null.
	 */
	@Override
	public FutureWirelessAisle clone() {
		FutureWirelessAisle p = null;
		try {
			p = (FutureWirelessAisle) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return p;

	}

	
}
