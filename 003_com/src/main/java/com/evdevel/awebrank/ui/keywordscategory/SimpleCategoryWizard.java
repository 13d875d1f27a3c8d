/*
 * Wizard page for a simple keyword category. It shares the AbstractCategoryPage base with the
 * complex page but builds a single SimpleCategoryPage step. ShowNewCategoryWizard offers it as the
 * first of the two pages. One constructor starts a new category and the other wraps an existing
 * one.
 */
package com.evdevel.awebrank.ui.keywordscategory;

import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.ui.wizard.WizardStep;

import java.util.ArrayList;

public class SimpleCategoryWizard extends AbstractCategoryPage {

	
	public SimpleCategoryWizard(Project project, ArrayList queries) {
		super(project, queries);
	}
	
	public SimpleCategoryWizard(Project project, ArrayList queries, QueryCategory category) {
		super(project, queries,category);
	}

	@Override
	public String getSummary() {
		return null;
	}
	@Override
	public String getNextPageName() {
		return "com/evdevel/ui/images/new-report.png";
	}
	@Override
	public String getDescription() {
		return UserInterface.GetSimpleResource("kw.categ.new.type.simple.descr");
	}
	@Override
	public String getTitle() {
		return UserInterface.GetSimpleResource("kw.categ.new.type.simple.name");
	}
	@Override
	public boolean isHelpEnabled() {
		return false;
	}
	
	@Override
	protected WizardStep[] createSteps() {
		// One step only, so there is no target or project choice. onActivate is called right after
		// construction, as in the complex page.
		WizardStep[] steps = new WizardStep[1];
		steps[0] = new SimpleCategoryPage(this);
		steps[0].onActivate();
		return steps;
	}

}
