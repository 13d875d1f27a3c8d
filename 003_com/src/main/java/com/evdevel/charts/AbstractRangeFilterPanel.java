/*
 * Builds a filter panel that pairs a combo of maximum-value choices with a TimeRangeSelector, and
 * keeps a min/max value range and a start/end day range. Choosing a combo entry updates minValue
 * and maxValue and pushes the pair into the RangeStore. The custom entry opens a dialog that
 * validates its input and calls onRangeChanged. restoreSelection puts the combo back to the
 * store's default index while its listener is detached, so the reset does not fire the handler
 * again. buildPanel(ArrayList) must run first, because rangeCombo and rangeSelector stay null
 * until then.
 */
package com.evdevel.charts;

import com.evdevel.AbstractApplication;
import com.evdevel.data.TypedValues;
import com.evdevel.ui.AbstractDatePanel;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.LongRangeDialog;
import com.evdevel.ui.RangeCombo;
import com.evdevel.ui.RangeStore;
import com.evdevel.ui.TimeRangeDialog;
import com.evdevel.ui.WrapLayout;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public abstract class AbstractRangeFilterPanel extends AbstractDatePanel
{
  private RangeCombo rangeCombo;
  /**
   * Long.MAX_VALUE together with a minValue of 0 is the same pair that the first combo entry sets,
   * so these defaults match that choice.
   */
  private long maxValue=Long.MAX_VALUE;
  private long minValue=0l;
  public static final long MAX_RANGE = Long.MAX_VALUE;
  private TimeRangeSelector rangeSelector;
  /**
   * A negative value is an offset in days from today, and 0 or -1 both mean today; getEndDate
   * resolves it.
   */
  private int endDay=-1;
  /**
   * A negative value is an offset in days back from today, which getStartDate resolves; zero or
   * more is an absolute Julian day.
   */
  private int startDay=0;
  private ResourceBundle bundle = AbstractApplication.getResourceBundle();
  private RangeStore rangeStore;
  private ActionListener actionListener;

  public abstract int getDataSetCount();

  public abstract void onDataChanged();

  public abstract void onRefresh();

  public void onRangeReset()
  {
    // By default do nothing.
  }

  public AbstractRangeFilterPanel(AbstractSettingsPanel owner, RangeStore aRangeStore)
  {
    super(owner);
    this.rangeStore = aRangeStore;
  }

  /**
   * buildPanel has to run before populateItems, because it creates the rangeCombo that
   * populateItems fills.
   */
  public JPanel buildPanel(ArrayList values) {
    buildPanel();
    populateItems(values);
    return panel;
  }

  /**
   * Whether the filter's panel is built (buildPanel ran).
   */
  public boolean isConfigured() {
    // panel is only assigned in buildPanel, so this stays false until a build has run.
    return panel != null;
  }

  protected void buildPanel()
  {
    panel = new JPanel(new WrapLayout(2,5,2));
    // The selector receives this panel and the current data set count, and it needs the owner's
    // project to be available at build time.
    rangeSelector=new TimeRangeSelector(getOwner().getProject(), this, this.getDataSetCount());
      
    JPanel rangePanel=createRangePanel();
    JPanel tPanel=rangeSelector.getPanel();
      
    panel.add(rangePanel);
    panel.add(tPanel);
  }

  public boolean isCustomAllowed()
  {
    return false;
  }

	private JPanel createRangePanel()
  {  
    JPanel panel = new JPanel(new GridBagLayout());    
    GridBagConstraints gridBagConstraints = new GridBagConstraints();    

    JLabel label = new JLabel(LocalizedStrings.getString(bundle,"maximum.value")+":");

    gridBagConstraints.insets = new Insets(1,2,2,2);
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridwidth = 1;
    gridBagConstraints.fill = GridBagConstraints.NONE ;
    panel.add(label,gridBagConstraints);  
  
    rangeCombo=new RangeCombo();
    gridBagConstraints.gridx = 1;
    panel.add(rangeCombo,gridBagConstraints);
  
    // The listener sits on the surrounding panel, not on the combo, and refreshes the tooltip text
    // each time the mouse moves.
    panel.addMouseMotionListener(new MouseMotionListener()
    {
      public void mouseDragged(MouseEvent evt)
      {
      }
  
      public void mouseMoved(MouseEvent evt)
      {
        String range=null;
        if (rangeCombo.getSelectedIndex() == 0)
          range=LocalizedStrings.getString(bundle,"position.range.all");
        else
          range=LocalizedStrings.getString(bundle,"maximum.value")+": "+minValue+" - "+ maxValue;
      
        rangeCombo.setToolTipText(range);
      }
    });
    
    actionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int rSelected=rangeCombo.getSelectedIndex();
        // populateItems puts "all" at index 0 and the custom entry at the last index, and every
        // index in between holds a numeric maximum.
        if (rSelected==0)
        {
          minValue=0;
          maxValue=MAX_RANGE;
        }
        else if (rSelected == rangeCombo.getItemCount() - 1){
          showCustomRangeDialog(getMinValue(), getMaxValue());
        }
        else
        {
          String rangeVal=(String)rangeCombo.getSelectedItem();

          try
          {
            // A listed value is treated as a maximum with the minimum fixed at 1. For example,
            // choosing "500" gives the range 1 to 500.
            minValue = 1l;
            maxValue=Long.parseLong(rangeVal);                       
          }
          catch(Exception t)
          {
            restoreSelection();
          }
        }
        // Every branch ends here, so the store always receives the current pair, whether it
        // changed or not.
        rangeStore.setRange(minValue, maxValue);
      }
    
    };
    rangeCombo.addActionListener(actionListener);
    
    return panel;
  }
  
  /**
   * The combo ends up as "all", then each supplied value in order, then the custom entry. A null
   * list leaves just those two entries.
   */
  private void populateItems(ArrayList list)
  {
    rangeCombo.removeAllItems();
    rangeCombo.addItem(LocalizedStrings.getString(bundle,"position.range.all"));
    for (int i=0;list!=null && i<list.size();i++)
    {
      rangeCombo.addItem(list.get(i));
    }
    rangeCombo.addItem(LocalizedStrings.getString(bundle,"timerange.custom"));
  }
  
  protected void showCustomRangeDialog(long minimum, long maximum)
  {
    LongRangeDialog dlg=new LongRangeDialog(minimum, maximum, AbstractUserInterface.getMainFrame());
    // the dialog was cancelled
    if (dlg.getResult() == 2)
    {
      restoreSelection();
      return;
    }
    
    // These starting values only matter for reading; both are overwritten by the parse, and if the
    // parse fails the method returns before using them.
    long tMin=minValue;
    long tMax=maxValue;
    String minLabel = dlg.getMinValue();
    String maxLabel = dlg.getMaxValue();
    
    try
    {
      tMin=Long.parseLong(minLabel);
      tMax=Long.parseLong(maxLabel);
    }
    catch(Exception t)
    {
      restoreSelection();
      return;
    }
    
    // The minimum must be strictly below the maximum. For example, 10 and 10 are rejected, and the
    // dialog reopens with the entered values. Each rejected attempt adds another nested call.
    if (tMin >= tMax)
    {
      JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),LocalizedStrings.getString(bundle,"min.max.constraint"));
      showCustomRangeDialog(tMin, tMax);
      return;
    }
    // This check runs after the order check. For example, -5 and 3 pass the order check but are
    // rejected here.
    if (tMin < 0 || tMax < 0)
    {
      JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),LocalizedStrings.getString(bundle,"min.max.constraint1"));
      showCustomRangeDialog(tMin, tMax);
      return;
    }

    // The fields change only after both checks pass, and onRangeChanged is then called once for
    // the accepted pair.
    this.minValue = tMin;
    this.maxValue = tMax;
    onRangeChanged();
  }
  
  protected abstract void onRangeChanged();
  
  public long getMaxValue()
  {
    return maxValue;
  }
  
  public long getMinValue()
  {
    return minValue;
  }
  
  public void setRange(long minValue,long maxValue)
  {
    this.minValue=minValue;
    this.maxValue=maxValue;
    // An int maximum is widened so that it equals the "all" range. For example, setRange(0,
    // Integer.MAX_VALUE) stores 0 to Long.MAX_VALUE.
    if (this.maxValue == Integer.MAX_VALUE)
      this.maxValue = Long.MAX_VALUE;
    restoreSelection();
  }
  
  public int getStartDate()
  {
    // A negative start is an offset from today. For example, -7 resolves to today's Julian day
    // minus 7.
    if (startDay < 0)
      return new JulianDay().GetJulianDay() + startDay;
    
    return startDay;
  }
  
  public int getEndDate()
  {
    // 0 and -1 both resolve to today, so the next branch only receives offsets of -2 or lower. For
    // example, -3 resolves to today minus 3.
    if ((endDay == 0) || (endDay == -1))
      return new JulianDay().GetJulianDay();
    if (endDay <= -1)
      return new JulianDay().GetJulianDay() + endDay;
    
    return endDay;
  }
  public int getStartOffset()
  {
    return startDay;
  }
  
  public void setDayRange(int theStartDay, int theEndDay,boolean selectInList, boolean notifyListners)
  {
    // The comparison runs before the fields are overwritten, because afterwards the old range is
    // lost.
    boolean changed=true;
    if (startDay==theStartDay && endDay==theEndDay)
      changed=false;

    startDay=theStartDay;
    endDay=theEndDay;
    // rangeSelector exists only after buildPanel, so passing true requires a built panel.
    if (selectInList)
      rangeSelector.setSelectionFromDays(startDay, endDay);
    if (changed)
    {
      // Listeners receive the resolved absolute Julian days, not the stored offsets.
      TypedValues vals=new TypedValues(1);
      vals.setFirstInt(this.getStartDate());
      vals.setSecondInt(this.getEndDate());
      if (notifyListners)
        this.changeDateInput(vals);
    }
  }

  public void setTimeRangeDialog(TimeRangeDialog aDialog)
  {
    this.rangeStore.attach(aDialog);
  }
  
  /**
   * Returns silently before the panel has been built, because both the combo and the listener are
   * still null then.
   */
  private void restoreSelection()
  {    
    if (rangeCombo==null || actionListener==null)
      return;

    // The listener is detached so that setSelectedIndex cannot re-enter actionPerformed, which
    // would push a range to the store or reopen the custom dialog.
    rangeCombo.removeActionListener(actionListener);
    try
    {
      // An exception here, such as an index outside the combo, is swallowed, and the listener is
      // reattached anyway.
      int index = rangeStore.getDefaultRange();
      rangeCombo.setSelectedIndex(index);
    }
    catch(Exception e)
    {
      // do nothing
    }
    rangeCombo.addActionListener(actionListener);
  }

  public String getStartLabel()
  {
    return rangeStore.getStartLabel();
  }

  public String getEndLabel()
  {
    return rangeStore.getEndLabel();
  }

  public RangeCombo getRangeCombo() {
    return rangeCombo;
  }

  public TimeRangeSelector getRangeSelector() {
    return rangeSelector;
  }

  public int getSelectedIndex()
  {
    return rangeCombo.getSelectedIndex();
  }

  public int getRangeIndex()
  {
    return rangeSelector.getSelectedIndex();
  }

}
