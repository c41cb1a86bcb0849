package com.talviria.sms.addons.aisle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 客户端 示例:调用的方法实现
 *
 */
public class Demo_Client 
{
	
	/*
     * 程序入口
     */
    public static void main(String args[]) throws UnsupportedEncodingException
    {
        /*
         * 序列号
         */
        String sn = "SDK-BBX-XXX-XXXXX";
        
        /*
         * 密码
         */
        String pwd = "******";
        
        /*
         * 短信接口调用对象
         */
        Client client = null;
        
        /*
         * 初始化短信接口调用对象
         */
        client = new Client(sn, pwd);

        /*
         * 对示例短信内容进行URL编码
         */
        URLEncoder.encode("\ufffd\u04ff\u06b2\ufffd\ufffd\ufffd[\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u01e9\ufffd\ufffd]",
                "utf-8");
    }
}
