package com.jallevan.control;

import android.os.Handler;

import com.jallevan.model.DeviceInfo;
import com.jallevan.model.DeviceRecord;
import com.jallevan.sdk.FSApi;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UserSettingsSender
{
	DeviceInfo device;
	public UserSettingsSender(DeviceInfo d)
	{
		device = d;
	}
	public void setUserAccount(String userName,String password,String newUserName,String newPassword,int index)
	{
		if(AppState.userConfigs[index] == null)
		{
			// user list not loaded yet: request it and retry in a second
			FSApi.RequestMotionDetectConfig(index);
			new Handler().postDelayed(new SetUserTask(this, userName, password, newUserName, newPassword, index), 1000);
		}
		else
		{
			DeviceRecord user = AppState.userConfigs[index];
			
			if(user.user1.equals(userName)){user.user1=newUserName;user.pwd1=newPassword;}
			else if(user.user2.equals(userName)){user.user2=newUserName;user.pwd2=newPassword;}
			else if(user.user3.equals(userName)){user.user3=newUserName;user.pwd3=newPassword;}
			else if(user.user4.equals(userName)){user.user4=newUserName;user.pwd4=newPassword;}
			else if(user.user5.equals(userName)){user.user5=newUserName;user.pwd5=newPassword;}
			else if(user.user6.equals(userName)){user.user6=newUserName;user.pwd6=newPassword;}
			else if(user.user7.equals(userName)){user.user7=newUserName;user.pwd7=newPassword;}
			else if(user.user8.equals(userName)){user.user8=newUserName;user.pwd8=newPassword;}
			
			String url = "http://"+this.device.host+":" + this.device.port + "/set_users.cgi?";
			url = url + "user1=" + encodeParam(user.user1) + "&pwd1=" + encodeParam(user.pwd1) + "&pri1=" + encodeParam(user.pri1);
			url = url + "&user2=" + encodeParam(user.user2) + "&pwd2=" + encodeParam(user.pwd2) + "&pri2=" + encodeParam(user.pri2);
			url = url + "&user3=" + encodeParam(user.user3) + "&pwd3=" + encodeParam(user.pwd3) + "&pri3=" + encodeParam(user.pri3);
			url = url + "&user4=" + encodeParam(user.user4) + "&pwd4=" + encodeParam(user.pwd4) + "&pri4=" + encodeParam(user.pri4);
			url = url + "&user5=" + encodeParam(user.user5) + "&pwd5=" + encodeParam(user.pwd5) + "&pri5=" + encodeParam(user.pri5);
			url = url + "&user6=" + encodeParam(user.user6) + "&pwd6=" + encodeParam(user.pwd6) + "&pri6=" + encodeParam(user.pri6);
			url = url + "&user7=" + encodeParam(user.user7) + "&pwd7=" + encodeParam(user.pwd7) + "&pri7=" + encodeParam(user.pri7);
			url = url + "&user8=" + encodeParam(user.user8) + "&pwd8=" + encodeParam(user.pwd8) + "&pri8=" + encodeParam(user.pri8);
			url = url + "&user=" + encodeParam(userName) + "&pwd=" + encodeParam(password);
			url = url.replace(" ", "");
			String send = url;
			
			new Thread(new CheckUrlTask(this,send))
			.start();
		}
	}
	private static String encodeParam(String value)
	{
		String text = String.valueOf(value).replace(" ", "");
		try
		{
			return URLEncoder.encode(text, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return text;
		}
	}
	final boolean isResponseOk(String paramString)
	{
		boolean bool2 = false;
		try
		{
			HttpGet localHttpGet = new HttpGet(paramString);
			if (localHttpGet.getURI().getHost() != null)
			{
				HttpResponse localHttpResponse = new DefaultHttpClient().execute(localHttpGet);
				if (localHttpResponse.getStatusLine().getStatusCode() == 200)
				{
					HttpEntity localHttpEntity = localHttpResponse.getEntity();
					if (localHttpEntity != null && EntityUtils.toString(localHttpEntity).indexOf("ok") >= 0)
						bool2 = true;
				}
			}
		}
		catch (Exception localException)
		{
			localException.printStackTrace();
		}
		return bool2;
    }
}
