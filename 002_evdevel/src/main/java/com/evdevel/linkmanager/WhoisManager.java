package com.evdevel.linkmanager;

/**
 * The program's one manager of the whois look-ups (Application.GetWhoisManager()); the whois
 * parsers are the IWhois plug-ins in com.evdevel.linkmanager.searchengine, given the program's
 * logger through Application.SetWhoisLogger.
 */
public class WhoisManager
{
}
