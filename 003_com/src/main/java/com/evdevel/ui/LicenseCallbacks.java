/*
 * Declares callbacks for upgrading a license, opening a purchase URL and showing evaluation
 * details.
 */
package com.evdevel.ui;

public interface LicenseCallbacks
{
	public void UpgradeLicense(int licenseType, AbstractUserInterface userInterface);

	public void OpenPurchaseUrl();

	public int GetEvaluationLicenseType();

	public void ShowEvaluationDialog(AbstractUserInterface userInterface);
}
