/*
 * Keeps report templates in one shared map keyed by the decimal string of each template's id, and
 * lists them sorted by name. add and remove refuse null templates or ones without a name. add also
 * refuses an id that is already present, so the first template added under an id stays. All
 * methods except contains, size, isDirty and markDirty are synchronized on the instance. The dirty
 * flag can be set here but is never cleared.
 */
package com.evdevel.settings2;

import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.TemplateNameComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;

public class TemplateRegistry
{
    private Hashtable templates = new Hashtable();
    /**
     * Created on the first getInstance call and kept for the life of the class.
     */
    private static TemplateRegistry instance;
    private boolean dirty = false;

    /**
     * The first call builds a new, empty registry; later calls return that shared instance. The
     * path argument is ignored.
     */
    public static TemplateRegistry getInstance(String templatesFilePath)
    {
        if(instance == null)
            instance = new TemplateRegistry(templatesFilePath );
        return instance;
    }

    private TemplateRegistry(String templatesFilePath)
    {
    }

    public boolean isDirty()
    {
        return dirty;
    }

    public void markDirty()
    {
        dirty = true;
    }

    public synchronized boolean add(AbstractReportTemplate value)
    {
        if(value == null || value.getTemplateName() == null)
            return false;

        // Keys are String.valueOf(id), so id 7 is stored as "7"; every lookup converts its int the
        // same way.
        if(templates.containsKey(String.valueOf(value.getId())))
            return false;

        templates.put(String.valueOf(value.getId()), value);
        return true;
    }


    public synchronized boolean containsId(int id)
    {
        return templates.containsKey(String.valueOf(id));
    }

    public boolean contains(AbstractReportTemplate at)
    {
        if(at == null)
            return false;

        return templates.containsKey(String.valueOf(at.getId()));
    }

    public synchronized AbstractReportTemplate get(int id)
    {
        return (AbstractReportTemplate)(templates.get(String.valueOf(id)));
    }

    /**
     * Returns the map's id keys as strings, such as "7", in no fixed order.
     */
    public synchronized ArrayList getKeys()
    {
        Collection values = templates.values();
        Collection names = new ArrayList();
        Iterator it = values.iterator();

        while(it.hasNext())
        {
            AbstractReportTemplate at = (AbstractReportTemplate) it.next();
            names.add(at.getTemplateName());
        }

        return new ArrayList(templates.keySet());
    }




    public synchronized ArrayList getTemplateList()
    {
        ArrayList templates = new ArrayList();

        Iterator it = this.templates.keySet().iterator();

        while(it.hasNext())
        {
            String keyId = (String)it.next();
            // The string key is parsed back to an int for the UI entry's id.
            Integer id = Integer.valueOf( keyId );

            AbstractReportTemplate at = (AbstractReportTemplate) this.templates.get(keyId);


            // The template name goes into two argument positions and 0 into the last; the list is
            // then sorted with TemplateNameComparator.
            templates.add(new ReportUITemplate(
                    id.intValue(),
                    at.getTemplateName(),
                    at.isTempletizedFlag(),
                    at.getTemplateName(),
                    0));
        }

        Collections.sort(templates, new TemplateNameComparator());

        return templates;
    }

    public synchronized ArrayList getSortedTemplates()
    {
        ArrayList list = new ArrayList();
        Iterator it = templates.keySet().iterator();

        while(it.hasNext())
        {
            String key = (String) it.next();

            AbstractReportTemplate t = (AbstractReportTemplate)templates.get(key);
            list.add(t);
        }

        // Case-insensitive order by name; a null name would throw in NameComparator, but add
        // refuses such templates.
        Collections.sort(list, new NameComparator());

        return list;
    }


    /**
     * Removal goes by id, so a different object with the same id is removed too; a template
     * without a name is refused even when its id is present.
     */
    public synchronized boolean remove(AbstractReportTemplate at)
    {
        if(at == null || at.getTemplateName() == null)
            return false;

        if(!templates.containsKey(String.valueOf(at.getId())))
            return false;

        templates.remove(String.valueOf(at.getId()));
        return true;
    }

    public synchronized boolean removeById(int templateId)
    {
        if(!templates.containsKey(String.valueOf(templateId)))
            return false;

        templates.remove(String.valueOf(templateId));
        return true;
    }

    public int size()
    {
         return templates.size();
    }

    /**
     * Calls reload on each template's handler; templates whose handler is null are skipped.
     */
    public synchronized void releaseLocks()
    {
        Collection at = templates.values();
        Iterator it = at.iterator();
        while (it.hasNext())
        {
            AbstractReportTemplate element = (AbstractReportTemplate) it.next();
            RecordSet recordSet = element.getTemplateHandler();
            if(recordSet != null)
                recordSet.reload();
        }

    }

    /**
     * Orders templates by name, ignoring case; used by getSortedTemplates.
     */
    static class NameComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            AbstractReportTemplate a1 = (AbstractReportTemplate)o1;
            AbstractReportTemplate a2 = (AbstractReportTemplate)o2;

            return a1.getTemplateName().compareToIgnoreCase(a2.getTemplateName());
        }
    }
}
