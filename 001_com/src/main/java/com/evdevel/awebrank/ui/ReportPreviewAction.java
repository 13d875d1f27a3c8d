/*
 * When triggered, the action copies the dialog's current checkbox and filter values into the
 * shared AfterUpdateAction and stops if that object reports the settings invalid. Otherwise it
 * builds a table model chosen by the report-type combo index and passes the model, a template path
 * and report parameters to the report manager's preview. The wait cursor stays on while the model
 * is built. An empty model shows the no-data message instead of a preview.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.util.JulianDay;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.text.DateFormat;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.table.TableModel;

/**
 * Action that builds the selected report and shows its preview.
 */
class ReportPreviewAction extends AbstractAction
{
	ReportPreviewAction( AfterUpdateAction action, String title, Icon icon )
	{
		super( title, icon );
		this.afterUpdateAction = action;
	}

	public void actionPerformed( ActionEvent ev )
	{
		// The three control values are passed in after the refresh, so the validity check below
		// judges what the user currently sees on screen.
		afterUpdateAction.refreshSettings();

		afterUpdateAction.updateSettings(
			afterUpdateAction.includeSubdomainsBox.isSelected(),
			afterUpdateAction.currentOnlyBox.isSelected(),
			afterUpdateAction.filterField.getText() );

		// Returning here happens before the wait cursor is set, so no cursor reset is needed on
		// this path.
		if ( afterUpdateAction.isValid() == false )
		{
			return;
		}

		// This index picks the branch below. An index other than 0, 1 or 2 matches no case, so
		// only the cursor is set and reset.
		int reportTemplate = afterUpdateAction.reportTypeCombo
			.getSelectedIndex();
		int reportVariant = afterUpdateAction.variantCombo.getSelectedIndex();
		// Cases 0 and 2 turn this value into a Date through JulianDay and format it with the
		// default locale's date format for the report parameters.
		long reportDate = afterUpdateAction.getReportDate();
		afterUpdateAction.parentWindow.setCursor( Cursor
			.getPredefinedCursor( Cursor.WAIT_CURSOR ) );

		// Path of the report template document
		String templDoc = null;

		switch ( reportTemplate )
		{
			case 0:
			{
				ReportModelBuilder modelBuilder = new ReportModelBuilder(
					afterUpdateAction.project,
					afterUpdateAction.searchEngines,
					afterUpdateAction.queries, afterUpdateAction.urls,
					afterUpdateAction.sortOrder, afterUpdateAction.limitRows,
					afterUpdateAction.showDetails, reportDate, true, true,
					false );

				TableModel model = modelBuilder
					.buildModel( reportVariant );

				// applyLimit returns a model, and it is assigned back so that both the row-count
				// check and the preview use the limited rows.
				model = modelBuilder.applyLimit( afterUpdateAction.showDetails, model );

				if ( model.getRowCount() == 0 )
				{
					afterUpdateAction.showNoDataMessage();
				}
				else
				{
					templDoc = "/com/evdevel/awebrank/report/report-all.xml";

					afterUpdateAction.reportManager.ReportPreview( templDoc, 4,
								reportTemplate, model,
								afterUpdateAction.reportManager.GetReportParameters(
								    4, null,
									DateFormat.getDateInstance()
										.format( new JulianDay( reportDate )
													.toDate() )), true, false,
								afterUpdateAction.sortOrder,
								afterUpdateAction.limitRows,
								afterUpdateAction.showDetails, reportVariant );
				}
				break;
			}

			// The model comes from TopSitesPanel rather than ReportModelBuilder. No date parameter
			// is passed, and the variant argument is -1 instead of the combo index.
			case 1:
			{
				TopSitesPanel tspanel = new TopSitesPanel( afterUpdateAction.project,
					afterUpdateAction.searchEngines, afterUpdateAction.queries,
					afterUpdateAction.urls, afterUpdateAction.sortOrder,
					afterUpdateAction.limitRows, afterUpdateAction.showDetails );

				TableModel model = tspanel.getTableModel();

				if ( model.getRowCount() == 0 )
				{
					afterUpdateAction.showNoDataMessage();
				}
				else
				{
					templDoc = "/com/evdevel/awebrank/report/report-top-all.xml";

					afterUpdateAction.reportManager.ReportPreview( templDoc, 4,
								reportTemplate, model,
								afterUpdateAction.reportManager.GetReportParameters(
								    4, null, null ),
								true, false, afterUpdateAction.sortOrder,
								afterUpdateAction.limitRows,
								afterUpdateAction.showDetails, -1 );
				}
				break;
			}

			case 2:
			{
				// Same builder as case 0 but with the three trailing flags set the other way. Its
				// limited model is then passed through TopSitesTable.
				ReportModelBuilder modelBuilder = new ReportModelBuilder(
					afterUpdateAction.project,
					afterUpdateAction.searchEngines,
					afterUpdateAction.queries, afterUpdateAction.urls,
					afterUpdateAction.sortOrder, afterUpdateAction.limitRows,
					afterUpdateAction.showDetails, reportDate, false, false,
					true );
				TableModel model = modelBuilder.buildModel( reportVariant );
				model = modelBuilder.applyLimit( afterUpdateAction.showDetails, model );
				TopSitesTable detailModel = new TopSitesTable(
					afterUpdateAction.project, model,
					afterUpdateAction.queries, afterUpdateAction.urls,
					afterUpdateAction.sortOrder, afterUpdateAction.showDetails );

				// From here the TopSitesTable model replaces the builder's model, both for the
				// emptiness check and for the preview.
				model = detailModel.getModel();

				if ( model.getRowCount() == 0 )
				{
					afterUpdateAction.showNoDataMessage();
				}
				else
				{
					templDoc = "/com/evdevel/awebrank/report/report-url-all.xml";

					afterUpdateAction.reportManager.ReportPreview( templDoc, 4,
								reportTemplate, model,
								afterUpdateAction.reportManager.GetReportParameters(
								    4, null,
									DateFormat.getDateInstance()
										.format( new JulianDay( reportDate )
											.toDate() ) ), false, true,
								afterUpdateAction.sortOrder,
								afterUpdateAction.limitRows,
								afterUpdateAction.showDetails, reportVariant );
				}
				break;
			}

				// default is do nothing
		}

		// Reached after every case, including the no-data ones and unmatched indexes, so the
		// cursor always returns to the default once the wait cursor was set.
		afterUpdateAction.parentWindow.setCursor( Cursor
			.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
	}

	/**
	 * The shared object whose controls, settings, date and report manager this action reads.
	 */
	private final AfterUpdateAction afterUpdateAction;
}

// end of FILE ReportPreviewAction.java
