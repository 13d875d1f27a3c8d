package com.evdevel.project;

/**
 * A client's e-mail address kept with a project (table ClientEmails: Name, Email); reports can
 * be sent to these addresses. Shown in lists as "name &lt;address&gt;".
 */
public class ClientEmail
{
    private String name;

    private String address;

    public ClientEmail(String name, String address)
    {
        this.name = name;
        this.address = address;
    }

    public String getName()
    {
        return name;
    }

    public String getAddress()
    {
        return address;
    }

    public String toString()
    {
        // With no name only the address is shown: ("", "x@y") gives "x@y", and ("Ann", "x@y")
        // gives "Ann <x@y>".
        if (name == null || name.length() == 0)
        {
            return address;
        }
        return name + " <" + address + ">";
    }
}
