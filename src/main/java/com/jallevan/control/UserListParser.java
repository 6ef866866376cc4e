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
		
		if(AppState.deviceConfigs[index].altPort == AppState.deviceConfigs[index].port)
		{
			response = URLDecoder.decode(response);
		}
		
		DeviceRecord user = new DeviceRecord();
		
		for(int i = 1; i < 9; i++)
		{
			String username = "";
			String prirority = "";
			String subnode = "<usr" + i + ">";
			String endnode = "</usr" + i + ">";
			String users = response.substring(response.indexOf(subnode) + 6, response.indexOf(endnode));
			if(users.length() > 0)
			{
				if(users.indexOf("%") > 0)
				{
					username = users.substring(0, users.indexOf("%"));
					prirority = users.substring(users.length() - 1, users.length());
				}
				else
				{
					if(users.indexOf("+") > 0)
					{
						username = users.substring(0, users.indexOf("+"));
						prirority = users.substring(users.length() - 1, users.length());
					}
				}
			}
			switch(i)
			{
			case 1:
				
				user.user1 = username;
				user.pri1 = prirority;
				break;
			case 2:
				
				user.user2 = username;
				user.pri2 = prirority;
				break;
			case 3:
				
				user.user3 = username;
				user.pri3 = prirority;
				break;
			case 4:
				
				user.user4 = username;
				user.pri4 = prirority;
				break;
			case 5:
				
				user.user5 = username;
				user.pri5 = prirority;
				break;
			case 6:
				
				user.user6 = username;
				user.pri6 = prirority;
				break;
			case 7:
				
				user.user7 = username;
				user.pri7 = prirority;
				break;
			case 8:
				
				user.user8 = username;
				user.pri8 = prirority;
				break;
			}					
		};
		AppState.userConfigs[index] = null;
		AppState.userConfigs[index] = user;
	}
}
