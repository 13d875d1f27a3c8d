/*
 * Wizard page for a complex keyword category, built on AbstractCategoryPage and passing itself to
 * each of its three steps so they can read and update the category being built. The steps run in
 * order: choose the target, select projects, then edit the filter rows. Given only queries, it
 * starts a new category; given a category too, it wraps that one for editing.
 */
package com.evdevel.awebrank.ui.keywordscategory;

import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.ui.wizard.WizardStep;

import java.util.ArrayList;

public class ComplexCategoryWizard extends AbstractCategoryPage {

	public ComplexCategoryWizard(Project project, ArrayList queries) {
		super(project, queries);
	}
	public ComplexCategoryWizard(Project project, ArrayList queries, QueryCategory category) {
		super(project, queries, category);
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
		return UserInterface.GetSimpleResource("kw.categ.new.type.complex.descr");
	}
	@Override
	public String getTitle() {
		return UserInterface.GetSimpleResource("kw.categ.new.type.complex.name");
	}
	@Override
	public boolean isHelpEnabled() {
		return false;
	}
	@Override
	protected WizardStep[] createSteps() {
		// Order matters: SelectTargetStep stores the scope that ProjectSelectStep reads in
		// isLastPage, and ComplexFilterStep writes the filter items and type last. Each step gets
		// onActivate right after construction; for all three of these steps that method is empty.
		WizardStep[] steps = new WizardStep[3];
		steps[0] = new SelectTargetStep(this);
		steps[0].onActivate();
        steps[1] = new ProjectSelectStep(this);
        steps[1].onActivate();
        steps[2] = new ComplexFilterStep(this);
        steps[2].onActivate();
        return steps;
	}
	
}
