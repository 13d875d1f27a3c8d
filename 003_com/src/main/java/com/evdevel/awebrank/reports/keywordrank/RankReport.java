/*
 * Builds the keyword rank report on top of ReportBase2. The constructor sets up a RankComparator
 * from the template's query-sort code, then picks a single output writer from the template's
 * extension code through createWriter. Most section hooks return null, so content comes from
 * createRecordSection and from loadRankData. loadRankData fetches and filters rank rows, can build
 * a chart, and passes both to the chosen writer. Shared state is rankQuery, writer and the
 * inherited reportData, items and saveWithoutPrompt.
 */
package com.evdevel.awebrank.reports.keywordrank;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.RankComparator;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportBase2;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.awebrank.reports.excel.VisibilityReport;
import com.evdevel.awebrank.ui.reports.keywords.KeywordRankChart;
import com.evdevel.project.AbstractProject;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.ReportSection;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.util.LocalizedStrings;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.logging.Level;

/**
 * Generates the keywords rank report.
 */
public class RankReport extends ReportBase2 {

	/**
	 * Resource bundle used for the error messages that createWriter logs.
	 */
	private ResourceBundle bundle;
	/**
	 * One cached writer per output format; createWriter fills only the field that matches the
	 * extension and returns it again on later calls.
	 */
	private KeywordRankHtmlReport tableWriter;
	private KeywordRankPdfWriter listWriter;
	private GraphReportWriter graphWriter;
	private TextReport chartWriter;
	private TextReportWriter summaryWriter;
    /**
     * Both extension 2 with a template file and extension 5 use this field, so the first one
     * created is reused.
     */
    private ReportWriter pdfWriter;
	/**
	 * Sort order for fetched rank rows in loadRankData; the constructor picks its key and
	 * direction.
	 */
	private RankComparator rankQuery = new RankComparator();
	/**
	 * Set once in the constructor; it is null when the extension is unknown or createWriter caught
	 * a failure.
	 */
	private IReportWriter writer;

	public RankReport(final AbstractProject project, AbstractReportTemplate settings1, boolean autorun) throws IOException, DocumentException {
        super((project), (settings1), autorun);
        bundle = Application.getResourceBundle();
        
        int querySort = ((ReportTemplate) settings1).getQuerySort();
        // Example: code 1 gives key 6 ascending, and 0 gives key 6 descending; 5 gives key 7
        // descending, and 6 gives key 7 ascending; 3 gives key 1 descending, and any other code,
        // such as 4, gives key 1 ascending.
        switch (querySort) {
            case 0:
            case 1:
            case 2:
                rankQuery.push(6);
                rankQuery.setAscending(!(querySort == 0));
                break;
            case 5:
            case 6:
                rankQuery.push(7);
                rankQuery.setAscending(!(querySort == 5));
                break;
            default:
            	rankQuery.push(1);
                rankQuery.setAscending(!(querySort == 3));
                break;
        }

        rankQuery.setProject((Project) project);
        rankQuery.setReportModel((ReportTemplate) settings1);
        
        // The writer is created last, so the comparator and the inherited settings are ready when
        // a writer's constructor runs.
        writer = createWriter();
        
    }

	@Override
	public String getReportName() {
		return LocalizedStrings.format(AbstractApplication.getResourceBundle(), "report.query.rank");
	}

	@Override
	public boolean hasFinalStep() {
		return false;
	}

	@Override
	public void onStart() {
		// Trigger templates are excluded from the no-data logging.
		if (isSaveWithoutPrompt() && !(getReportSettings() instanceof TriggerReportTemplate)) {
			ReportUtils.logNoDataReport((Project)getProject(), (ReportTemplate) getReportSettings());
		}
	}

    @Override
    public ReportSection createTable(Object p1, Object p2) {
        return null;
    }
    
    @Override
    public ReportSection createRecordSection(Object p1, Object p2) {    
    	//p1, p2 (URL+Group, KW OR KW, URL+Group)
        ArrayList queries = (ArrayList) getReport().getFilteredQueries();
        // Grouping 0 means p1 is the Integer and p2 the DomainPage; other groupings swap them, so
        // the section always gets the Integer, the page id and the filtered queries.
        int grouping = getReport().getGrouping();
        if (grouping == 0) {
        	return new KeywordRankReportSection(this, (Integer)p1, ((DomainPage) p2).GetId(), queries);        	
        }
        return new KeywordRankReportSection(this, (Integer) p2, ((DomainPage) p1).GetId(), queries);        
    }
    
    @Override
    public ReportSection createCrossTab(Object p1, Object p2, Object p3, Object p4) {
    	return null;
    }
    
    @Override
    public ReportSection createMatrix(Collection separators, Collection columns) {
    	return null;
    }
    
    @Override
    public ReportSection createFilteredSection(Collection projects, Object p3) {
    	return null;
    }

	@Override
	public ReportSection createGroupSection(Object obj, Collection projects) {
		return null;
	}

	@Override
	public ReportSection createListSection(Object p1, Object p2, Collection projects) {
		return null;
	}

	@Override
	public IReportWriter getReportWriter() {
		return writer;
	}

	public IReportWriter createWriter() throws IOException, DocumentException {
		try {
            // Codes 0 to 5 each map to a writer; any other code breaks out and returns null.
            int rankExtension = getReport().getExtension();
            switch (rankExtension) {
                
                case 0:
				    return listWriter != null ? listWriter : (listWriter = new KeywordRankPdfWriter(this));
                    
                case 1:
				    return graphWriter != null ? graphWriter : (graphWriter = new GraphReportWriter(this));
                    
                case 2:
                    if (!getReport().isTemplateFileUsed()) {
                        return tableWriter != null ? tableWriter : (tableWriter = new KeywordRankHtmlReport(this));
                    }
                    // With a template file, extension 2 writes through ReportWriter; the flag is
                    // true only for emailed reports that are not zipped.
                    return pdfWriter != null ? pdfWriter : (pdfWriter = new ReportWriter(this, getReport().isEmail() && !getReport().isZip()));
                    
                case 3:
				    return chartWriter != null ? chartWriter : (chartWriter = new TextReport(this)); 
                    
                case 4:
				    return summaryWriter != null ? summaryWriter : (summaryWriter = new TextReportWriter(this));
                    
                case 5:
				    return pdfWriter != null ? pdfWriter : (pdfWriter = new ReportWriter(this, false));
                    
                default:
                    break;
            }
        } catch (IOException e) {
            throw e;
        } catch (DocumentException e) {
            throw e;
        } catch (ReportUtils.ColumnWidthException cwe) {
        	// Column width errors and other unexpected exceptions are logged and end generation,
        	// then fall through to return null; IO and document errors propagate instead.
        	AbstractApplication.log(Level.SEVERE, LocalizedStrings.format(bundle, "text.column.error"));
        		this.completeGeneration();
        } catch (Exception e) {
            AbstractApplication.log(Level.SEVERE, LocalizedStrings.format(bundle, "report.error") 
        			+ " " + getReportSettings().getOutputFilePath(), e);
            this.completeGeneration();
        }
        return null;
    }

    @Override
    public void initialize() {
    	// Reset first, so options are on only when template transformation succeeds.
    	withOptions = false;
        ReportTemplate settings = getReport();
        if (settings.getExtension() == 2 && settings.isTemplateFileUsed()) {
            boolean result = false;
            try {
                // A false result or an exception leaves withOptions false; the exception is only
                // logged.
                result = ReportUtils.generateReportFile(settings);
            } catch (Exception e) {
                AbstractApplication.log(Level.SEVERE, "Transformation error", e);
            }
        	withOptions = result;
        }    
    }
    
	@Override
	public boolean needsSummaryStep() {
		return false;
	}
	
    @Override
    public ReportSection buildReport() {
    	return null;
	}
    
    void loadRankData(ReportSection gridLocation, ArrayList projectIDs, Integer beginRank, Integer endRank) {
        
        // Visibility rows are built once, because items stays set afterwards; this runs before the
        // argument check, so even calls with no ids build them.
        if (getReport().isVisibility() && items == null) {
            items = VisibilityReport.buildRows((Project) getProject(), getReport(), gridLocation);
        }
        
        // Without ids or both rank bounds, no rows, chart or section are produced.
        if (projectIDs == null ||  projectIDs.size() == 0 || beginRank == null || endRank == null) {
            return;
        }
                
        // Example: hide-data on with extension 0 makes computeData false, so no rows are fetched
        // and result stays null; hide-data on with extension 3 still computes.
        boolean computeData = !(getReport().isHideDataEnabled() && 
        		(getReport().getExtension() == 2 || 
                 getReport().getExtension() == 0 ||
                 getReport().getExtension() == 5));

        int startRank = beginRank, finishRank = endRank;
        
        ReportTemplate report = getReport();

        Project project = (Project) getProject();
        rankQuery.setProject(project);


        //data to collect
        int type = report.getDateId();
        // -1 means no comparison day is requested.
        int comparison = -1;
        if (getReport().isComparisonEnabled()) {
        	comparison = report.getPrevDayRef(); 	
        }
        boolean allSearchEngines = report.isAllQueries();
        AbstractList result = null;

    	
        if (computeData) {
	        if (reportData == null) {
	            // When all queries are selected, null is passed in place of projectIDs.
	            ArrayList ranks = 
	            	((Project) getProject()).GetKeywordsRankData(gridLocation, allSearchEngines ? 
	            			null : projectIDs, startRank, finishRank, type, comparison, getReport().isBestPosWebsite());
	            
	            // Trigger templates filter by their conditions; other templates filter by the
	            // template's filter object.
	            if (report instanceof TriggerReportTemplate) {
	            	result = ReportUtils.filterRankList((Project) getProject(),
	            			((TriggerReportTemplate) report).getConditions(), ranks, gridLocation);
	            } else {
		        	result = ReportUtils.filterListWithFlags(((ReportTemplate) getReportSettings()).getFilterObject(),
		        			ranks, (Project) getProject(), false, false);
	            }
	        } else {
	            // Precomputed reportData is used as it is and is not re-sorted later.
	            result = (AbstractList) reportData;
	        }
	        
	        // A null filtered list ends the call without adding a section.
	        if (result == null) {
	        	return;
	        }
        }

        boolean displayChart = false;
        // Charts apply only to extensions 0, 2 and 5; with hide-data on the chart stands alone,
        // otherwise the filtered result must be non-empty.
        if (getReport().isCharts() && (getReport().getExtension() == 0
                || getReport().getExtension() == 2
                || getReport().getExtension() == 5)
                &&     
                (getReport().isHideDataEnabled() ||
                		(!getReport().isHideDataEnabled() && 
                 		 result != null && result.size() != 0 ))
                 		 ) {
        	if (computeData) {
        		if (result == null || result.size() == 0) { 						//after filtering
            		displayChart = false;
            	} else {
	        		displayChart = true;
            	}
        	} else {
        		displayChart = true;
        	}
        }            

        KeywordRankChart kwChartObj = null;
        if (displayChart) {
        	
            // With reportData, the chart uses the project's selected URL ids and only beginRank;
            // otherwise it uses the full rank range and projectIDs.
            if (reportData != null) {
                kwChartObj = new KeywordRankChart((Project)getProject(), beginRank, 
                		project.GetSelectedURLIds(), report.getChartFromDate(), report.getChartToDate(), 
                		report.getChartMin(), report.getChartMax(), report.isLegend(), gridLocation);
            } else {
                kwChartObj = new KeywordRankChart((Project)getProject(), beginRank, 
                		endRank, projectIDs, report.getChartFromDate(), report.getChartToDate(), 
                		report.getChartMin(), report.getChartMax(), report.isLegend(), gridLocation);
            }
            // A chart with an unbounded domain is dropped, but the table section may still be
            // shown.
            if (kwChartObj.isDomainUnbounded()) {
                kwChartObj = null;
            }
        }
        
        //display a section in the report document if a table or chart has to be displayed there
        if (ReportUtils.shouldShowNoData(report, result, (kwChartObj == null ? null : kwChartObj.getChart()))) {
        	// Only freshly fetched rows are sorted with rankQuery; precomputed reportData keeps
        	// its own order.
        	if (result != null && reportData == null) {
        		Collections.sort(result, rankQuery);
        	}
        	// Any section added clears saveWithoutPrompt; the cast requires the chosen writer to
        	// be an AbstractReportWriter.
        	saveWithoutPrompt = false;
        	((AbstractReportWriter) getReportWriter()).addChart(beginRank,
        			endRank, result, (kwChartObj == null ? null : kwChartObj.getChart()));
        }
    }

}
