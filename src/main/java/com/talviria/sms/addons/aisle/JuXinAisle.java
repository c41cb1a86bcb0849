/*
 * Sends SMS batches to an HTTP gateway and records the outcome, and turns gateway callbacks for
 * delivery reports and replies into stored records. Configuration arrives through setParams and
 * the setters. sendSinglePackage posts one batch of numbers, parses the JSON reply, and saves one
 * SmsSendResult per number plus one SmsSendPackage through BaseAisle. pushReport and pushReply map
 * callback parameters onto SmsReport and SmsReply. The code table is static, so every instance
 * reads the same one.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class JuXinAisle implements BaseAisleAdapter {
    private static Logger logger = Logger.getLogger(JuXinAisle.class);

    // 发送URL
    String sendUrl ="http://api.app2e.com/smsBigSend.api.php";

    // 用户名
    String username = "YOUR_USERNAME";
    // 密码
    String pwd = "YOUR_PASSWORD";

    // 发送接口账号
    String sendMobile;
    // 执行单个任务包的最大线程数
    int threadNumber;
    // 每个发送包中最多含有多少个手机号码
    int singlePackageNumber;
    // 通道类文件名称
    String aisleClassName;
    // 通道编号
    Long aisleId;

    // 当前正在处理中的短信任务
    SmsTaskData smsTaskData;

    /**
     * Read by sendSinglePackage for the package's aisle id and by pushReply for the reply's aisle
     * id, so setSmsAisle must be called before either runs.
     */
    SmsAisle smsAisle;

    /**
     * 参数
     */
    JSONObject paramsObject = new JSONObject();

    /**
     * 返回信息Map
     */
    static Map<Integer, Object> codeMap = null;

    /**
     * 初始化static变量
     */
    public JuXinAisle() {

        // The first instance built fills the static table, and every later instance reuses it, so
        // building an adapter costs little after the first.
        if (codeMap == null) {

            codeMap = new HashMap<Integer, Object>();
            codeMap.put(100, "全部成功，全部号码和内容提交成功。");
            codeMap.put(101, "参数错误，GET提交的参数不足或错误。");
            codeMap.put(102, "号码错误，提交的号码均出现非法字符。");
            codeMap.put(103, "当日余量不足，当日的发送队列已满员，无法再提交新的信息发送。");
            codeMap.put(104, "请求超时，合作方采用多线程同时并发提交信息发送请求过大时，新请求将无法正确响应。");
            codeMap.put(105, "用户余量不足，合作方的信息可用发送余量不足，请充值后继续。");
            codeMap.put(106, "非法用户，提交的授权Key非法，无此用户。");
            codeMap.put(107, "提交号码超限，一次提交最多提交1000个号码，当超过这个限制时，将返回此错误。");
            codeMap.put(111, "签名不合法。");
            codeMap.put(120, "内容长度超长，请不要超过500个字。");
            codeMap.put(121, "内容中有屏蔽词。");
            codeMap.put(131, "IP非法。");
        }
    }

    /**
     * 发送一条单成短信包信息 定向任务包、发送任务包
     */
    public boolean sendSinglePackage(SmsTaskData smsTaskData, List<String> mobileList) {

        // Becomes true only when an accepted response lists at least one number, and it is the
        // method's return value.
        boolean exsistSignlePackage = false;

        String mobiles = StringUtil.arrayToString(mobileList);
        // Stays -1 when the post succeeds but the reply does not start with "{". In that case the
        // package is saved with state -1 and an empty describe, and no per-number results are
        // written.
        int returnState = -1;// -1未知、0成功、1失败

        System.out.println("mobiles = " + mobiles + " text=" + smsTaskData.getText());

        Map<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("pwd", pwd);
        params.put("p", StringUtil.arrayToString(mobileList));
        params.put("isUrlEncode","on");
        params.put("charSetStr","utf");
        params.put("msg", smsTaskData.getText());

        // This initial value is read only if the post succeeds, and the post then overwrites it.
        // When the post throws, sended is false and the value is never parsed.
        String re = "{'status':100,'count':5,'list':[{'p':'15111111111','mid':'46b991364d938571'},{'p':'15222222222','mid':'46b991364d938572'},{'p':'15333333333','mid':'46b991364d938573'},{'p':'15444444444','mid':'46b991364d938574'},{'p':'15555555555','mid':'46b991364d938575'},{'p':'15666666666','mid':'46b991364d938576'}]}";
        boolean sended = true;
        try {
            re = NetUtil.post(sendUrl, params);
        } catch (Exception e) {
            e.printStackTrace();
            sended = false;// 提交失败
            returnState = 1;// 提交失败
            // Transport failure records every submitted number with state 21 and an id of
            // MD5(taskId + mobile). No package record is saved on this path, and the method
            // returns false.
            for (String p : mobileList) {// 创建回执记录
                SmsSendResult smsSendResult = new SmsSendResult(StringUtil.string2MD5(smsTaskData.getTaskId().toString()
                        + p));
                smsSendResult.setTaskId(smsTaskData.getTaskId().toString());
                smsSendResult.setMobile(p);
                smsSendResult.setAisleId(aisleId);
                smsSendResult.setState(21);// 超时。发往网关时超时，或者发送时网关报错，或者发送包时出错。
                BaseAisle.saveSendResult(smsSendResult);
            }

        }
        System.out.println("Apple2eComAisle sendSinglePackage:" + re);
        // The whole parse runs inside one try. An exception part-way through, such as an empty
        // reply failing at substring, a non-numeric status failing parseInt, or a null smsAisle,
        // keeps any results already saved but skips the package save.
        if (sended) {
            try {
                JSONObject reJsonObject;
                Integer code = 0;
                String smsId = smsTaskData.getTaskId().toString();
                String returnStateCode = "";
                String returnMessage = "";
                // 返回的是JSON对象
                if (re.substring(0, 1).equals("{")) {
                    reJsonObject = JSONObject.fromObject(re);
                    returnStateCode = reJsonObject.getString("status");

                    // Status is compared as text, so a reply of {'status':100,...} takes this
                    // branch, while any other value, for example 105, falls to the failure branch.
                    if (reJsonObject.getString("status").equals("100")) {
                        returnState = 0;

                        JSONArray list = reJsonObject.getJSONArray("list");

                        // Per-number records come from the gateway's list and not from mobileList.
                        // A number missing from the list gets no record, and an empty list leaves
                        // the return value false even though the status was 100.
                        for (int i = 0; i < list.size(); i++) {
                            JSONObject item = list.getJSONObject(i);
                            // 使用通道返回的记录Id
                            SmsSendResult smsSendResult = new SmsSendResult(item.getString("mid"));
                            smsSendResult.setTaskId(smsTaskData.getTaskId().toString());
                            smsSendResult.setAisleId(aisleId);
                            smsSendResult.setMobile(item.getString("p"));
                            smsSendResult.setState(99);
                            BaseAisle.saveSendResult(smsSendResult);

                            if (exsistSignlePackage == false) {
                                exsistSignlePackage = true;// 有成功的单条短信包
                            }
                        }

                    } else {// 通道返回失败
                        returnState = 1;
                        for (String p : mobileList) {// 创建回执记录
                            // Rejected batches use the same MD5(taskId + mobile) id scheme as
                            // transport failures, but with state 27.
                            SmsSendResult smsSendResult = new SmsSendResult(StringUtil.string2MD5(smsId + p));
                            smsSendResult.setTaskId(smsTaskData.getTaskId().toString());
                            smsSendResult.setMobile(p);
                            smsSendResult.setAisleId(aisleId);
                            smsSendResult.setState(27);// 通道返回失败结果
                            BaseAisle.saveSendResult(smsSendResult);
                        }
                    }

                    // Runs for both accepted and rejected replies. For example, status 105 yields
                    // the balance message from codeMap, and an unlisted status such as 999 yields
                    // the text "999".
                    code = Integer.parseInt(returnStateCode);
                    returnMessage = getReturnMessage(code);
                }

                // The package record holds the batch as a whole: its state is returnState, and its
                // describe is the gateway message resolved above.
                SmsSendPackage smsSendPackage = new SmsSendPackage();
                // 任务Id
                smsSendPackage.setTaskId(smsTaskData.getTaskId());
                // 用户Id
                smsSendPackage.setUserId(smsTaskData.getUserId());
                // 发送参数
                smsSendPackage.setParams("");
                // 通道返回的发送结果
                smsSendPackage.setResult("");
                // -1,未知；0，成功；1，失败；20，内容失败；21，地址失败；22，余额不足；23，月发送量失败；24，日发送量失败；25，月点数不够；26，日点数不够；27，通道返回错误；
                smsSendPackage.setState(returnState);
                // 通道ID
                smsSendPackage.setAisleId(smsAisle.getId());
                // 指定发送内容
                smsSendPackage.setContent(smsTaskData.getText());
                smsSendPackage.setDescribe(returnMessage);
                // 发送所有手机号码
                smsSendPackage.setPhoneAll(mobiles);
                // 手机数量
                smsSendPackage.setPhoneNum(mobileList.size());

                // Reached only when the post succeeded and nothing above threw.
                BaseAisle.saveSendPackage(smsSendPackage);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return exsistSignlePackage;
    }

    /**
     * 获取错误描述
     */
    public String getReturnMessage(Integer code) {
        // Falls back to the numeric code as text, so callers always get a non-null string.
        Object message = codeMap.get(code);
        return message == null ? String.valueOf(code) : message.toString();
    }

    /**
     * 查询回复短信记录
     */
    public boolean queryReply() {
        return false;
    }

    /**
     * 查询报告
     */
    public boolean queryReport() {
        return false;
    }

    /**
     * 查询通道余量
     */
    public Double queryBalance() {
        return 0.0;
    }

    /**
     * 推送状态报告
     */
    public String pushReport(Map<String, String> params) {

        // The "mid" parameter carries the report payload itself, not a single message id. Without
        // it, the callback answers "error" and saves nothing.
        String re = params.get("mid");
        if (re == null) {
            return "error";
        }


        System.out.println("pushReport:" + re);
        // Only the array form is processed. An object form is accepted but ignored, and the
        // callback still answers with an empty string.
        if (re.substring(0, 1).equals("{")) {
            // JSON对象格式不处理

        } else if (re.substring(0, 1).equals("[")) {

            JSONArray jsonArray = JSONArray.fromObject(re);
            for (int i = 0; i < jsonArray.size(); i++) {
                // 每项格式：smsId,mobile,state
                String strs = jsonArray.getString(i);
                // Each array entry is one "smsId,mobile,state" string, and the first three fields
                // are read by position.
                String[] parts = StringUtil.split(strs, ",");
                String smsId = parts[0];
                String mobile = parts[1];
                String state = parts[2];
                SmsReport smsReport = new SmsReport(smsId);
                smsReport.setState(state);
                // Only the exact state DELIVRD counts as delivered, giving code 100. Every other
                // state string is stored as 31.
                if (state.equals("DELIVRD")) {
                    smsReport.setStateCode(100);//成功
                } else {
                    smsReport.setStateCode(31);//通道返回终身失败
                }

                smsReport.setMobile(mobile);
                smsReport.setReceiveDate(DateUtil.formatDateTime());
                BaseAisle.saveReport(smsReport);

            }

        }

        // An empty body is the reply for any payload that reached this point.
        return "";
    }

    public String pushReply(Map<String, String> params) {

        String mobile = params.get("srcnumber");
        String msg = params.get("msg");
        String destnumber = params.get("destnumber");
        // Every reply is created with the fixed id "0". srcnumber becomes the mobile, msg the
        // content, and destnumber the aisle code.
        SmsReply reply = new SmsReply("0");
        reply.setMobile(mobile);
        reply.setContent(msg);
        reply.setAisleCode(destnumber);
        // 回复信息的运营商
        reply.setAisleId(getSmsAisle().getId());

        // 保存
        BaseAisle.saveReply(this, reply);
        // The literal "SUCCESS" is the body returned to the caller after the reply is saved.
        return "SUCCESS";

    }

    public JSONObject getParams() {
        return paramsObject;
    }

    /**
     * Replaces the whole parameter object and then overwrites the URL and credentials from it, so
     * the object needs the sendUrl, username and pwd keys.
     */
    public void setParams(JSONObject param) {
        paramsObject = param;

        sendUrl = param.getString("sendUrl");
        username = param.getString("username");
        pwd = param.getString("pwd");
    }

    /**
     * @return the aisleId
     */
    public Long getAisleId() {
        return aisleId;
    }

    public void setAisleId(Long id) {
        this.aisleId = id;
    }

    /**
     * @return the threadNumber
     */
    public int getThreadNumber() {
        return threadNumber;
    }

    /**
     * @param num the threadNumber to set
     */
    public void setThreadNumber(int num) {
        this.threadNumber = num;
    }

    /**
     * @return the singlePackageNumber
     */
    public int getSinglePackageNumber() {
        return singlePackageNumber;
    }

    /**
     * @param n the singlePackageNumber to set
     */
    public void setSinglePackageNumber(int n) {
        this.singlePackageNumber = n;
    }

    /**
     * @return the aisleClassName
     */
    public String getAisleClassName() {
        return aisleClassName;
    }

    /**
     * @param aisleClassName the aisleClassName to set
     */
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

    /**
     * 设置当前正在处理中的短信
     * 
     * @param smsData
     */
    public void setSmsTaskData(SmsTaskData smsData) {
        this.smsTaskData = smsData;
    }

    /**
     * Object.clone gives a shallow copy, so the copy shares paramsObject, smsAisle and smsTaskData
     * with the original. If cloning is refused, the stack trace is printed and null is returned.
     */
    @Override
    public JuXinAisle clone() {
        JuXinAisle p = null;
        try {
            p = (JuXinAisle) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return p;
    }

}
