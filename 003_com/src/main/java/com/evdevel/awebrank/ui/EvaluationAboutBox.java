package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.registration.LicenseExpiredDialog;
import com.evdevel.ui.AbstractAboutBox;
import com.evdevel.ui.AbstractUserInterface;

public class EvaluationAboutBox extends AbstractAboutBox {

	/**
	 * Creates the about box without an owning user interface.
	 */
	public EvaluationAboutBox() {
		this(null);
	}

	/**
	 * Creates the about box for the given user interface.
	 */
	public EvaluationAboutBox(AbstractUserInterface ui) {
		// The last two flags are derived from the license. The first holds only for a paid,
		// non-trial license that is limited or is neither enterprise/server nor standard. The
		// second holds for every non-free edition.
		super(WEBSITE_URL, "awrse_new.jar", "awrse.jar", // NON-NLS
				Application.GetVersionWithPatch(), LicenseExpiredDialog.GetMantenanceURL(),
				LicenseManager.getEditionName(), !LicenseManager.isFreeEdition()
				&& !LicenseManager.isTrialOnly()
				&& (com.evdevel.LicenseManager.isLimited() || !LicenseManager.isEnterpriseOrServer() &&
				!LicenseManager.isStandardEdition()),
				!LicenseManager.isFreeEdition());
		// Assigned after super returns. It is null when built with the no-argument constructor,
		// and onUpgrade passes it on as is.
		userInterface = ui;
	}

	/**
	 * Shows the evaluation dialog for the owning user interface.
	 */
	@Override
	protected void onUpgrade() {
		// Hands the stored interface, possibly null, to the evaluation dialog.
		Application.GetInstance().ShowEvaluationDialog(userInterface);
	}

	public static final String WEBSITE_URL = "http://www.product.example"; // NON-NLS
	private AbstractUserInterface userInterface;
}
