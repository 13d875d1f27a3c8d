/*
 * Extends ChartPanel so that JFreeChart's own localization bundle matches the application locale,
 * loaded once when the class is initialized. On every resize it sets the maximum draw size to the
 * component's size and fires a chart change, so the chart is drawn again at that size.
 */
package com.evdevel.charts;

import com.evdevel.AbstractApplication;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

public class ChartPanelWithLocale extends ChartPanel
{
  static
  {
    ChartPanelWithLocale.SetLocale(AbstractApplication.GetLocale());
  }

  public ChartPanelWithLocale(JFreeChart theChart)
  {
    super(theChart, true);
    // Raising the maximum draw size to the component size lets the chart be drawn at the panel's
    // full size.
    this.addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent e)
      {
        Component component = e.getComponent();
        Dimension size = component.getSize();
        setMaximumDrawWidth(size.width);
        setMaximumDrawHeight(size.height);
        getChart().fireChartChanged();
      }  
    });
  }

  static public void SetLocale(Locale locale)
  {
    String language = locale.getLanguage();
    // English is skipped, so the bundle that is already loaded stays in use for it.
    if (language.compareToIgnoreCase("en") != 0)
    {
      // The bundle name is the base name plus the language code. For example, the language "de"
      // selects LocalizationBundle_de.
      String newBundle = "org.jfree.chart.LocalizationBundle_" + language;
      try
      {
        localizationResources = ResourceBundle.getBundle(newBundle);
      }
      catch (MissingResourceException e)
      {
        // No bundle for this language; the bundle already held is kept.
      }
    }
  }

  static public ResourceBundle GetResourceBundle()
  {
    return localizationResources;
  }

}
