/*
 * Builds a fresh DeviceRecord from a user-list response whose result is 0 and makes it the record
 * in AppState.userConfigs for the device index. Any other result leaves the stored record
 * untouched.
 */
package com.jallevan.control;

import com.jallevan.model.DeviceRecord;

import java.net.URLDecoder;

public class UserListParser 
{
	public static void parseUsers(String response,int index)
	{
		String result = response.substring(response.indexOf("<result>" ) + 8, response.indexOf("</result>" ));
		if(!result.equals("0"))
			return;
		
		// When the media and web ports are equal, the whole response is URL-decoded before the
		// slots are cut out.
		if(AppState.deviceConfigs[index].mediaPort == AppState.deviceConfigs[index].webPort)
		{
			response = URLDecoder.decode(response);
		}
		
		DeviceRecord user = new DeviceRecord();
		
		for(int i = 1; i < 9; i++)
		{
			String username = "";
			String priority = "";
			String subnode = "<usr" + i + ">";
			String endnode = "</usr" + i + ">";
			// The +6 skips "<usrN>" for a one-digit N. The name is the text before the first '%'
			// or, failing that, the first '+', and the privilege is the last character, e.g.
			// "admin%2B2" gives "admin" and "2". Text with no such separator after its first
			// character leaves both fields empty.
			String users = response.substring(response.indexOf(subnode) + 6, response.indexOf(endnode));
			if(users.length() > 0)
			{
				if(users.indexOf("%") > 0)
				{
					username = users.substring(0, users.indexOf("%"));
					priority = users.substring(users.length() - 1, users.length());
				}
				else
				{
					if(users.indexOf("+") > 0)
					{
						username = users.substring(0, users.indexOf("+"));
						priority = users.substring(users.length() - 1, users.length());
					}
				}
			}
			switch(i)
			{
			case 1:
				
				user.user1Name = username;
				user.user1Privilege = priority;
				break;
			case 2:
				
				user.user2Name = username;
				user.user2Privilege = priority;
				break;
			case 3:
				
				user.user3Name = username;
				user.user3Privilege = priority;
				break;
			case 4:
				
				user.user4Name = username;
				user.user4Privilege = priority;
				break;
			case 5:
				
				user.user5Name = username;
				user.user5Privilege = priority;
				break;
			case 6:
				
				user.user6Name = username;
				user.user6Privilege = priority;
				break;
			case 7:
				
				user.user7Name = username;
				user.user7Privilege = priority;
				break;
			case 8:
				
				user.user8Name = username;
				user.user8Privilege = priority;
				break;
			}					
		};
		AppState.userConfigs[index] = null;
		AppState.userConfigs[index] = user;
	}
}
