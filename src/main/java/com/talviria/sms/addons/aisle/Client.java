/*
 * Posts a send request to a vendor URL with the account's serial number and a derived password. It
 * returns the text of the root element of the XML answer.
 */
package com.talviria.sms.addons.aisle;

import com.talviria.utils.NetUtil;
import com.talviria.utils.StringUtil;
import com.talviria.utils.XmlUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 短信接口调用对象：以序列号和密码提交发送，密码按接口要求写作 MD5(序列号+密码) 的大写形式
 */
public class Client {
	private String sn;
	private String pwd;

	public Client(String sn, String pwd) {
		this.sn = sn;
		this.pwd = StringUtil.string2MD5(sn + pwd).toUpperCase();
	}

	/**
	 * 提交发送，返回 XML 答复根元素的文本：成功时为发送 id，失败时为负数错误码
	 */
	public String mdsmssend(String url, Map<String, String> params) throws Exception {
		// The caller's map is copied, so adding sn and pwd never changes it.
		Map<String, String> form = new HashMap<String, String>(params);
		form.put("sn", sn);
		form.put("pwd", pwd);
		String re = NetUtil.sendPost(url, form);
		return XmlUtil.xmlToDoc(re).getDocumentElement().getTextContent();
	}
}
