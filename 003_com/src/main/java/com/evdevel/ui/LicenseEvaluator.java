package com.evdevel.ui;

/**
 * The application as the evaluation dialog (EvaluateEnterpriseProDialog) sees it: the licence it
 * can be upgraded to for evaluation, the upgrade itself and the purchase page.
 */
public interface LicenseEvaluator
{
	/**
	 * The licence type of the evaluation being run, if any.
	 */
	public int GetEvaluationLicenseType();

	/**
	 * Upgrades to the licence type for evaluation (or resets the evaluation with the dialog's
	 * reset code).
	 */
	public void UpgradeLicense(int licenseType, AbstractUserInterface ui);

	/**
	 * Opens the purchase page in the browser.
	 */
	public void OpenPurchaseUrl();
}
