/*
 * Writes a renamed account back to a device. setUserAccount edits the cached DeviceRecord for the
 * index, builds a set_users.cgi GET carrying all eight slots and runs it through CheckUrlTask on a
 * new thread, which calls isResponseOk and posts a message on success. When no record is cached,
 * SetUserTask reruns the call later.
 */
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
	/**
	 * Must be called on a thread with a Looper, because the retry path creates a Handler on the
	 * calling thread. Retries repeat every second with the same arguments until a record appears.
	 */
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
			
			// Only the first slot whose name equals userName is changed, and the shared cached
			// record is edited in place. With no match, the record is sent as it stands.
			if(user.user1Name.equals(userName)){user.user1Name=newUserName;user.user1Password=newPassword;}
			else if(user.user2Name.equals(userName)){user.user2Name=newUserName;user.user2Password=newPassword;}
			else if(user.user3Name.equals(userName)){user.user3Name=newUserName;user.user3Password=newPassword;}
			else if(user.user4Name.equals(userName)){user.user4Name=newUserName;user.user4Password=newPassword;}
			else if(user.user5Name.equals(userName)){user.user5Name=newUserName;user.user5Password=newPassword;}
			else if(user.user6Name.equals(userName)){user.user6Name=newUserName;user.user6Password=newPassword;}
			else if(user.user7Name.equals(userName)){user.user7Name=newUserName;user.user7Password=newPassword;}
			else if(user.user8Name.equals(userName)){user.user8Name=newUserName;user.user8Password=newPassword;}
			
			// All eight slots are always sent, followed by the userName and password passed in.
			String url = "http://"+this.device.ip+":" + this.device.webPort + "/set_users.cgi?";
			url = url + "user1=" + encodeParam(user.user1Name) + "&pwd1=" + encodeParam(user.user1Password) + "&pri1=" + encodeParam(user.user1Privilege);
			url = url + "&user2=" + encodeParam(user.user2Name) + "&pwd2=" + encodeParam(user.user2Password) + "&pri2=" + encodeParam(user.user2Privilege);
			url = url + "&user3=" + encodeParam(user.user3Name) + "&pwd3=" + encodeParam(user.user3Password) + "&pri3=" + encodeParam(user.user3Privilege);
			url = url + "&user4=" + encodeParam(user.user4Name) + "&pwd4=" + encodeParam(user.user4Password) + "&pri4=" + encodeParam(user.user4Privilege);
			url = url + "&user5=" + encodeParam(user.user5Name) + "&pwd5=" + encodeParam(user.user5Password) + "&pri5=" + encodeParam(user.user5Privilege);
			url = url + "&user6=" + encodeParam(user.user6Name) + "&pwd6=" + encodeParam(user.user6Password) + "&pri6=" + encodeParam(user.user6Privilege);
			url = url + "&user7=" + encodeParam(user.user7Name) + "&pwd7=" + encodeParam(user.user7Password) + "&pri7=" + encodeParam(user.user7Privilege);
			url = url + "&user8=" + encodeParam(user.user8Name) + "&pwd8=" + encodeParam(user.user8Password) + "&pri8=" + encodeParam(user.user8Privilege);
			url = url + "&user=" + encodeParam(userName) + "&pwd=" + encodeParam(password);
			// Removes spaces from the parts not passed through encodeParam, such as the device
			// address.
			url = url.replace(" ", "");
			
			new Thread(new CheckUrlTask(this,url))
			.start();
		}
	}
	/**
	 * A null value becomes the text "null" through String.valueOf. Spaces are dropped before UTF-8
	 * percent-encoding, and the unencoded text is returned if that encoding is reported
	 * unsupported.
	 */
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
	/**
	 * Returns true only for status 200 with a body containing "ok" anywhere; a URL without a host,
	 * any other status or any exception gives false. The call blocks on the network, so it runs on
	 * the thread that CheckUrlTask starts.
	 */
	final boolean isResponseOk(String url)
	{
		boolean ok = false;
		try
		{
			HttpGet request = new HttpGet(url);
			if (request.getURI().getHost() != null)
			{
				DefaultHttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(request);
				if (response.getStatusLine().getStatusCode() == 200)
				{
					HttpEntity entity = response.getEntity();
					if (entity != null && EntityUtils.toString(entity).indexOf("ok") >= 0)
						ok = true;
				}
				client.getConnectionManager().shutdown();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ok;
    }
}
