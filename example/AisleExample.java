/*
 * The host's part, and no more: create an aisle from its class name, hand it its SmsAisle, aisle id and
 * params JSON, clone it for a task, send one package, then pull reports and replies.
 * java -cp "target/classes:target/lib/*" example/AisleExample.java CLASS 'PARAMS_JSON' TEXT MOBILE...
 */
package example;

import com.talviria.sms.addons.aisle.BaseAisleAdapter;
import com.talviria.sms.service.data.SmsAisle;
import com.talviria.sms.service.data.SmsTaskData;

import java.util.Arrays;
import java.util.Date;

import net.sf.json.JSONObject;

public class AisleExample {
	public static void main(String[] args) throws Exception {
		BaseAisleAdapter prototype = (BaseAisleAdapter) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		SmsAisle smsAisle = new SmsAisle();
		smsAisle.setId(1L);
		prototype.setAisleClassName(args[0]);
		prototype.setSmsAisle(smsAisle);
		prototype.setAisleId(smsAisle.getId());
		prototype.setParams(JSONObject.fromObject(args[1]));

		SmsTaskData task = new SmsTaskData();
		task.setTaskId(System.currentTimeMillis());
		task.setUserId(1L);
		task.setText(args[2]);
		task.setTaskSendTime(new Date());
		BaseAisleAdapter aisle = prototype.clone();
		aisle.setSmsTaskData(task);

		System.out.println("sendSinglePackage: " + aisle.sendSinglePackage(task, Arrays.asList(args).subList(3, args.length)));
		System.out.println("queryReport: " + aisle.queryReport());
		System.out.println("queryReply: " + aisle.queryReply());
	}
}
