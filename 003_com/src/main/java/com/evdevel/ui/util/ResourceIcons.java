/*
 * Holds the application's shared icons and images as static constants and provides two helpers
 * that pick a trend icon from a pair of positions. Every field is created during class
 * initialisation, in the order written, so the first use of any member loads all of them. Most
 * entries are looked up through the system class loader by class-path resource name, and a few are
 * resolved through `AbstractUserInterface` methods instead. `getOrderIcon` compares a position
 * with a reference position, and `getLinkStatusIcon` classifies a pair of link values into
 * not-ranked, dropped, added, not-found, moved-up or moved-down.
 */
package com.evdevel.ui.util;

import com.evdevel.ui.AbstractUserInterface;

import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.ImageIcon;

public class ResourceIcons
{
	/**
	 * Each `ImageIcon` built from a URL loads its image when it is constructed. These resources
	 * must therefore be reachable by the system class loader, not only by some other loader.
	 */
	public static final ImageIcon iconMovedUp= new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/moved-up.png" ) );
	public static final ImageIcon iconMovedDown= new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/moved-down.png" ) );
	public static final ImageIcon iconAdded= new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/added.png" ) );
	/**
	 * Returned by `getLinkStatusIcon` when only the top value is positive.
	 */
	public static final ImageIcon iconDropped= new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/dropped.png" ) );
	public static final ImageIcon iconNotFound= new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/notfound.png" ) );
	public static final ImageIcon iconNotRanked= new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/not-ranked.png" ) );
	public static final ImageIcon iconBothLinks= new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/bothlink.png" ) );
	/**
	 * A second `ImageIcon` loaded from the same file as `iconDropped`, so the two are separate
	 * objects with the same picture.
	 */
	public static final ImageIcon iconDropped2= new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/dropped.png" ) );
	public static final ImageIcon iconTopLinks= new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/tlinks.png" ) );
	public static final ImageIcon iconRightLinks= new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/rlinks.png" ) );
	public static final ImageIcon iconSelectColumns= new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/select-columns.png" ) );
	
	/**
	 * Unlike the `ImageIcon` fields, these are plain `Image` objects from `Toolkit.createImage`,
	 * which are loaded on demand when first drawn or measured, not here.
	 */
	public static final Image imageDomains = Toolkit.getDefaultToolkit().createImage( ClassLoader.getSystemResource( "com/evdevel/ui/images/domains.png" ) );
	public static final Image imageSearchEngines = Toolkit.getDefaultToolkit().createImage( ClassLoader.getSystemResource( "com/evdevel/ui/images/search-engines.png" ) );
	public static final Image imageReferrers = Toolkit.getDefaultToolkit().createImage( ClassLoader.getSystemResource( "com/evdevel/ui/images/refferers.png" ) );
	public static final Image imageKey = Toolkit.getDefaultToolkit().createImage( ClassLoader.getSystemResource( "com/evdevel/ui/images/key.png" ) );
	
	/**
	 * Same loading scheme as above. The "16" suffix in these names follows the resource file
	 * names.
	 */
	public static final ImageIcon iconReferrer16 = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/referrer16.png") ); 
	public static final ImageIcon iconSearchEngine = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/search-engine.png") ); 
	public static final ImageIcon iconReports16 = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/reports16.png") ); 
	public static final ImageIcon iconFile = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/file.png") ); 
	public static final ImageIcon iconPlay16 = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/Play16.png") );
	public static final ImageIcon iconPlay = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/Play.png") );
	public static final ImageIcon iconProxy16= new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/proxy16.png" ) );
	public static final ImageIcon iconSearch= new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/search.png" ) );
	public static final ImageIcon iconPrefs16= new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/prefs16.png" ));
	public static final ImageIcon iconImportWbtm = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/import-wbtm.png"));
	public static final ImageIcon iconCursor= new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/cursor.png" ));
	public static final ImageIcon iconNavForward= new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/nav_forward.gif" ));
	public static final ImageIcon iconDeleteEmail= new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/del-email.png" ));
	public static final ImageIcon iconEmptyTrash= new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/empty-trash.png" ));
	public static final ImageIcon iconDeleteEmail16= new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/del-email16.png" ));
	
	/**
	 * Toolbar and action icons, loaded by the same system-class-loader lookup.
	 */
	public static final ImageIcon iconPrint = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/print.png"));
	public static final ImageIcon iconResume = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/resume.png"));
	public static final ImageIcon iconResume16 = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/resume16.png"));
	public static final ImageIcon iconPause = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/Pause.png"));
	public static final ImageIcon iconPause16 = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/Pause16.png"));
	public static final ImageIcon iconKeyword = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/keyword.png"));
	public static final ImageIcon iconNewReportSimpleFade = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/new-rep-simple-fade.png"));
	public static final ImageIcon iconNewReportAdvFade = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/new-rep-adv-fade.png"));
	public static final ImageIcon iconNewReportSimple = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/new-rep-simple.png"));
	public static final ImageIcon iconNewReportAdv = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/new-rep-adv.png"));
	
	public static final ImageIcon iconHelp16 = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/help16.png"));
	public static final ImageIcon iconHelp = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/help.png"));
	public static final ImageIcon iconBuy = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/buy.png"));
	public static final ImageIcon iconUnlock = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/unlock.png"));
	
	/**
	 * Status icons, including the up/down GIFs and a transparent image. All use the same loading
	 * scheme.
	 */
	public static final ImageIcon iconUpdateNeeded = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/upd-needed.png") ); 
	public static final ImageIcon iconUpToDate = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/up-to-date.png") ); 
	public static final ImageIcon iconScheduled = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/scheduled.png") );
	public static final ImageIcon iconScheduledDisabled = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/scheduled-disabled.png") );
	public static final ImageIcon iconScheduledRunning = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/scheduled-running.png") );
	public static final ImageIcon iconScheduledNone = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/scheduled-none.png") );
	public static final ImageIcon iconUp= new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/up.gif" ));	
	public static final ImageIcon iconDown= new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/down.gif" ));
	public static final ImageIcon iconSelectAll = new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/select_all.png") ); 
	public static final ImageIcon iconTransparent= new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/transparent.png" ));
	
	public static final ImageIcon iconFree16= new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/free-icon16x16.png") );
	/**
	 * Resolved through `AbstractUserInterface` rather than the system class loader. `GetImageIcon`
	 * takes a full resource path, while `getUiImageIcon` takes a short name.
	 */
	public static final ImageIcon iconDomain= AbstractUserInterface.GetImageIcon("com/evdevel/ui/images/domain.png");
	public static final ImageIcon iconAnalyze = AbstractUserInterface.getUiImageIcon("analyze");

	public static final ImageIcon iconExport = AbstractUserInterface.getUiImageIcon("export");
	public static final ImageIcon iconAddBig = AbstractUserInterface.getUiImageIcon("add-big");
	public static final ImageIcon iconDone = AbstractUserInterface.getUiImageIcon("done");
	public static final ImageIcon iconAbort = AbstractUserInterface.getUiImageIcon("abort");
	public static final ImageIcon iconBigArrowUp = AbstractUserInterface.getUiImageIcon("bigarrowup");
	public static final ImageIcon iconBigArrowDown = AbstractUserInterface.getUiImageIcon("bigarrowdown");
	
	/**
	 * Declared after the `AbstractUserInterface` lookups, so it is created after them during class
	 * initialisation.
	 */
	public static final ImageIcon iconPrefs= new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/prefs.png" ));
	
	/**
	 * Returns null when either position is negative or when the two are equal. A smaller `pos`
	 * than `ret` counts as moving up: `getOrderIcon(3, 7)` gives `iconMovedUp`, and
	 * `getOrderIcon(7, 3)` gives `iconMovedDown`.
	 */
	public static ImageIcon getOrderIcon(int pos, int ret)
	{
		if(pos < 0 || ret < 0)
			return null;
		
		if(pos < ret)
			return iconMovedUp;
        
		else if(pos > ret)
			return iconMovedDown;
		
		return null;
	}
	
	/**
	 * Zero or negative counts as absent. Examples: (4, 4) gives not-ranked, (0, 5) gives dropped,
	 * (5, 0) gives added, and (0, 0) gives not-found. Once the first four tests pass, both values
	 * are positive and unequal.
	 */
	public static ImageIcon getLinkStatusIcon(int linkRight, int linkTop)
    { 
        if(linkRight > 0 && linkTop > 0 && linkRight == linkTop)
			return iconNotRanked;
		
		if(linkRight <= 0 && linkTop > 0)
		   return iconDropped;
			
		if(linkRight > 0 && linkTop <= 0)
		   return iconAdded;   	
			
		if(linkRight <=0 && linkTop <= 0)
			return iconNotFound;
		    
	    // Here a larger `linkRight` counts as moving up: (5, 3) gives `iconMovedUp`, and (3, 5)
	    // gives `iconMovedDown`.
	    if(linkRight > linkTop)
			return iconMovedUp;
            
		else if(linkRight < linkTop)
			return iconMovedDown;

	    return null;
    }
}
