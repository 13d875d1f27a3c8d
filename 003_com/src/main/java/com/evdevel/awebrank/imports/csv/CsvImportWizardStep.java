/*
 * Acts as the one wizard page of the CSV import, holding six ordered sub-steps that all share this
 * object's template and project. Project data (queries, search engines, domains, domain pages and
 * domain aliases) is loaded lazily by its getters and kept until clearCache() drops it, so the
 * next call reloads it. The contains and has methods let the steps check whether a value already
 * exists in the project. When the template has import enabled, they always answer false so that
 * any value is accepted.
 */
package com.evdevel.awebrank.imports.csv;

import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.imports.csv.wizardsteps.ChooseCSVColumnsStep;
import com.evdevel.awebrank.imports.csv.wizardsteps.ChooseCsvUrlsStep;
import com.evdevel.awebrank.imports.csv.wizardsteps.ChooseKeywordsStep;
import com.evdevel.awebrank.imports.csv.wizardsteps.ChooseProjectNameStep;
import com.evdevel.awebrank.imports.csv.wizardsteps.SelectCSVFileStep;
import com.evdevel.awebrank.imports.csv.wizardsteps.SynchronizeSEsStep;
import com.evdevel.awebrank.project.Project;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.ui.wizard.WizardStep;

import java.util.Collection;
import java.util.Iterator;

import javax.swing.JDialog;

public class CsvImportWizardStep extends WizardPage {

   /**
    * Each cache is filled by its getter on first use. A null result from the project is not
    * stored, so that getter asks the project again on the next call.
    */
   private QueryResultSet cachedQueries;
   private HashtableResultSet cachedSearchEngines;
   private Collection cachedDomainPages;
   private Collection cachedDomains;
   private DoubleHashtableResultSet cachedStorage;

   private Project project;

   private ImportCsvTemplate template;

   private JDialog dialog;   

   public CsvImportWizardStep(Project theProject, ImportCsvTemplate template) {
	   super(null);
	   this.template = template;
	   this.project = theProject;
	   initSteps();
   }
   
   /**
    * Leaves template, project and the step list unset, because initSteps is not called here.
    */
   CsvImportWizardStep() {
	   super(null);
   }
   
   public void setDialog(JDialog dialog) {
		this.dialog = dialog;
	}
   
   public void initSteps() {
	   setSteps(createSteps());
   }
   
   public JDialog getDialog() {
	   return dialog;
   }
   
   public ImportCsvTemplate getTemplate() {
	   return template;
   }
   
   /**
    * Saves the template to application storage every time this flag is queried, and always allows
    * Finish.
    */
   @Override
   public boolean isFinishEnabled() {   
	   template.saveToApplicationStorage();
	   return true;   
   }
   
	/**
	 * @see com.evdevel.ui.wizard.WizardPage#getDescription()
	 */
	@Override
	public String getDescription() {
		return "";
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.ui.wizard.WizardPage#getSummary()
	 */
	@Override
	public String getSummary() {
		return "importcsv";
	}

	/**
	 * @see com.evdevel.ui.wizard.WizardPage#getNextPageName()
	 */
	@Override
	public String getNextPageName() {
		return "com/evdevel/ui/images/new-report.png";
	}

	/* (non-Javadoc)
	 * @see com.evdevel.ui.wizard.WizardPage#getTitle()
	 */
	@Override
	public String getTitle() {
		return "";
	}

	/**
	 * @see com.evdevel.ui.wizard.WizardPage#getHelpTopic()
	 */
	@Override
	public String getHelpTopic() {
		return "";
	}

	/* (non-Javadoc)
	 * @see com.evdevel.ui.wizard.WizardPage#getName()
	 */
	@Override
	public String getName() {
		return "";
	}
	
	@Override
	public int getPageIndex() {
		return 0;
	}
  
  @Override
  public boolean isBackEnabled() {
     return true;
  }

  public void clearCache() {
     cachedQueries = null;
     cachedSearchEngines = null;
     cachedDomainPages = null;
     cachedDomains = null;
     cachedStorage = null;
  }

  public Project getProject() {
     return project;
  }

  public String getProjectName() {
     return project.getName();
  }

  public String getProjectPath() {
     return project.getProjectFolder();
  }

  @Override
  public boolean isHelpEnabled() {
     return false;
  }

  /**
   * Pages are matched by equal toURLWithoutProtocol strings against the cached domain pages, with
   * a linear scan.
   */
  public boolean containsPage(DomainPage page) {
     if (template.isImportEnabled()) {
		 // We allow any page when we import a new project
         return false;
     }
     
     if (page == null) {
         return false;
     }
     Collection pageSet = getDomainPages();
     if (pageSet == null) {
         return false;
     }
     for (Iterator i = pageSet.iterator(); i.hasNext();) {
         DomainPage p = (DomainPage) i.next();

         if (p.toURLWithoutProtocol().equals(page.toURLWithoutProtocol())) {
             return true;
         }
     }
     return false;
  }

  /**
   * True when the cached query set returns a non-null entry for param.
   */
  public boolean containsQuery(String param) {
     if (template.isImportEnabled()) {
		 // importing a new project allows any query
         return false;
     }
     
     if (param == null) {
         return false;
     }
     if (getQueries().GetQuery(param) != null) {
         return true;
     } else {
         return false;
     }
  }

  /**
   * Looks for the id among the values stored under keys "1" and then "0" in the cached
   * search-engine set, parsing each value as an int. Values that are not numbers are skipped.
   */
  public boolean hasSearchEngineId(int param) {
     if (template.isImportEnabled()) {
         return false;
     }
     Collection templates = getSearchEngines().GetValues("1");
     if (templates == null) {
         return false;
     }            
     for (Iterator i = templates.iterator(); i.hasNext();) {
         String id = ((String) i.next());
         try {
            int c = Integer.parseInt(id);
            if (c == param) {
                return true;
            }
         } catch (NumberFormatException e) {
           continue;
         }
     }
     
     templates = getSearchEngines().GetValues("0");
     if (templates == null) {
         return false;
     }            
     for (Iterator i = templates.iterator(); i.hasNext();) {
         String id = ((String) i.next());
         try {
            int c = Integer.parseInt(id);
            if (c == param) {
                return true;
            }
         } catch (NumberFormatException e) {
           continue;
         }
     }
     
     return false;
  }

  public QueryResultSet getQueries() {
     if (cachedQueries == null) {
        cachedQueries = project.GetQueries(null);
     }
     return cachedQueries;
  }

  public HashtableResultSet getSearchEngines() {
     if (cachedSearchEngines == null) {
        cachedSearchEngines = project.GetSearchEngines(null);
     }
     return cachedSearchEngines;
  }

  public DoubleHashtableResultSet getStorage() {
     if (cachedStorage == null) {
        cachedStorage = project.GetStorage().getDomainAliases(null);
     }
     return cachedStorage;
  }

  public Collection getDomains() {
     if (cachedDomains == null) {
        // Only the values of the domains result set are kept, not the result set itself.
        cachedDomains = project.GetDomains(null).GetValues();
     }
     return cachedDomains;
  }

  public Collection getDomainPages() {
     if (cachedDomainPages == null) {
        cachedDomainPages = project.GetDomainPages(null);
     }
     return cachedDomainPages;
  }

  /**
   * setSteps receives the steps in this array order: file choice, columns, search-engine sync,
   * keywords, URLs and project name. Each step gets this page to reach the shared template and
   * project.
   */
  private WizardStep[] createSteps() {
    WizardStep[] result =  new WizardStep[6];
    result[0] = new SelectCSVFileStep(this);
    result[1] = new ChooseCSVColumnsStep(this);
    result[2] = new SynchronizeSEsStep(this);
    result[3] = new ChooseKeywordsStep(this);
    result[4] = new ChooseCsvUrlsStep(this);
    result[5] = new ChooseProjectNameStep(this);

    return result;
  }
}
