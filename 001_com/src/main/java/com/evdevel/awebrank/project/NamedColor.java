/*
 * Holds a name with a red, green and blue value that is turned into an AWT Color on request, and a
 * static helper that takes the protocol prefix from a URL string.
 */
package com.evdevel.awebrank.project;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;

public class NamedColor {
	//values for RGB
	private int red;
	private int green;
	private int blue;
	
	private String name;
	
	public NamedColor(String name){
		this.name = name;
	}
		
	public NamedColor(NamedColor color)
	{
   		this.name = new String(color.getName());
   		this.red = color.red;
		this.green = color.green;
		this.blue = color.blue;
	}
	
	public String getName(){
		return name;
	}
	
	public void setColor(int red, int green, int blue){
		this.red = red;
		this.green = green;
		this.blue = blue;
	}
	
	public Color getColor(){
		return new Color(this.red, this.green, this.blue);
	}
	
	public static String getProtocolPrefix(String urlName)
	{
		String retval = "http://";
	  
		URL u = null;
	  
		try
		{
			u = new URL(urlName);
	  
			retval = new StringBuffer().append(u.getProtocol()).append("://").toString();
		}
		catch (MalformedURLException e)
		{
			
		}
		return retval;
	}
}
