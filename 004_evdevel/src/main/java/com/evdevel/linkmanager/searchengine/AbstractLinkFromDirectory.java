/*
 * Base for named directory link sources: subclasses fill mCategories and mNext, which
 * GetLinkFromObjects and GetNext return as they are. GetPattern compiles case-insensitive patterns
 * in which "." also matches line breaks.
 */
package com.evdevel.linkmanager.searchengine;

import java.util.ArrayList;
import java.util.regex.Pattern;

public abstract class AbstractLinkFromDirectory implements ILinkFromDirectory
{
    protected ArrayList mCategories;
    protected String mNext;
    private String mName;

    public void SetName(String name)
    {
        mName = name;
    }

    public String GetName()
    {
        return mName ;
    }

    public Object GetLinkFromObjects()
    {
        return mCategories ;
    }

    public String GetNext()
    {
        return mNext ;
    }

    protected static Pattern GetPattern(String reg)
{
        return Pattern.compile(reg, Pattern.CASE_INSENSITIVE|Pattern.DOTALL) ;
}

}
