package com.evdevel.util;

import java.util.ArrayList;

/**
 * Utilitary class that contains the ProxySettings grouped by groups.
 * 
 */
public class ProxySettingsGroup
{

	/**
	 * The index of the group
	 */
	private int groupIndex;

	/**
	 * The name of the group
	 */
	private String groupName;

	/**
	 * An ArrayList with proxy settings in this group
	 */
	private ArrayList settings;

	/**
	 * @param groupIndex The index of the added group
	 * @param groupName The name of the group
	 * @param settings An ArrayList of proxy settings in this group
	 */
	public ProxySettingsGroup(int groupIndex, String groupName, ArrayList settings)
	{
		this.groupIndex = groupIndex;
		this.groupName = groupName;
		// The given list is stored, not copied, so later changes by the caller show up in this
		// group.
		this.settings = settings;
	}

	/**
	 * @param groupIndex The index of the added group
	 * @param groupName The name of the group
	 */
	public ProxySettingsGroup(int groupIndex, String groupName)
	{
		this.groupIndex = groupIndex;
		this.groupName = groupName;
		settings = new ArrayList();
	}

	/**
	 * @param groupIndex The index of the group
	 */
	public void setGroupIndex(int groupIndex)
	{
		this.groupIndex = groupIndex;
	}

	/**
	 * @return Returns the index of the group
	 */
	public int getGroupIndex()
	{
		return groupIndex;
	}

	/**
	 * @param groupName The name of the group
	 */
	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	/**
	 * @return Returns the name of the group
	 */
	public String getGroupName()
	{
		return groupName;
	}

	/**
	 * @param settings An ArrayList which will contain the settings of the group
	 */
	public void setSettings(ArrayList settings)
	{
		this.settings = settings;
	}

	/**
	 * @return An ArrayList which contains the settings of the group
	 */
	public ArrayList getSettings()
	{
		// Returns the live list, so changes made through it affect this group.
		return settings;
	}

	/**
	 * Remove the specified proxy setting from the list of proxy settings
	 * 
	 * @param setting The setting to be removed
	 */
	public void removeSettings(ProxySettings setting)
	{
		// Removes only the first element equal to setting.
		this.settings.remove(setting);
	}

	public void removeAllSettings(ArrayList listToRemove)
	{
		// Every element must be a ProxySettings, or the loop throws ClassCastException. Each
		// element removes one matching occurrence.
		for (ProxySettings proxySetting : (ArrayList<ProxySettings>) listToRemove)
		{
			this.settings.remove(proxySetting);
		}
	}

	/**
	 * Add a proxy setting to the list of proxy settings for this group
	 * 
	 * @param setting The setting to be added to the list
	 */
	public void addSettings(ProxySettings setting)
	{
		// Null settings are ignored here. addAllSettings adds whatever the given list holds, nulls
		// included.
		if (setting == null)
			return;
		this.settings.add(setting);
	}

	public void addAllSettings(ArrayList list)
	{
		this.settings.addAll(list);
	}
}
