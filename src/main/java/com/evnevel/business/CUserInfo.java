/*
 * Collaborator login details and the tow truck and driver assigned to them, parsed from one
 * "~"-separated string.
 */
package com.evnevel.business;

public class CUserInfo 
{
	public String colaboradorName      		= ""; 
	public String colaboradorPass      		= ""; 
	public boolean isColaboradorCarset;
	public boolean isColaboradorLDA;
	public boolean isColaboradorTecofisa;

	
	public String towtruck = "";
	public String driverBack = "";
	public String driver = "";
	public String driverPic;

	public CUserInfo()
	{
	}

	public CUserInfo(String name)
	{
		// A "~" string needs at least five parts or the fixed indexes throw. Each flag is true
		// only for the exact text "SI". String.split drops trailing empty parts, so
		// "n~p~SI~NO~SI~" gives five parts and no tow truck.
		if (name.contains("~"))
		{
			String[] s = name.split("~");
			this.colaboradorName = s[0];
			this.colaboradorPass = s[1];
			String isCarset = s[2];
			String isLDA = s[3];
			String isTecofisa = s[4];
			this.isColaboradorCarset = isCarset != null && isCarset.equals("SI");
			this.isColaboradorLDA = isLDA != null && isLDA.equals("SI");
			this.isColaboradorTecofisa = isTecofisa != null && isTecofisa.equals("SI");

			if (s.length > 5){//Hay asignado un towTruck
				this.towtruck = s[5];
			}
			if (s.length > 6){//Hay asignado un chofer
				this.driver = s[6];
				// A driver that is only "()" once spaces are removed, such as " ( ) ", clears both
				// driver and tow truck.
				if(driver.replaceAll(" ","").equals("()")){
					driver = "";
					towtruck = "";
				}
			}
			if(s.length > 7){//Hay asignado una foto del chofer
				this.driverPic = s[7];
			}
		}
		else
		{
			this.colaboradorName = name;
		}
	}
}
