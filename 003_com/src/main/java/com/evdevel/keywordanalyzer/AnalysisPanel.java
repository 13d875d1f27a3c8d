package com.evdevel.keywordanalyzer;

import com.evdevel.AbstractApplication;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.TextEscaper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class AnalysisPanel
{
   /**
    * Label whose font is "Dialog" in the inherited style, one point larger than the default.
    */
   public static class ExtendedLabel extends JLabel
   {
      public ExtendedLabel()
      {
         setupFont();
      }
      
      private void setupFont()
      {
         Font font = getFont();
         setFont(new Font("Dialog", font.getStyle(), font.getSize() + 1));
      }
      
      public ExtendedLabel(String pText)
      {
         super(pText);
         setupFont();
      }
   }
   
   // helper class used in the analysis panel for storing two related keyword table entries
   public static class KeywordRow
   {
      // whether differing values of the first and second entries get a highlighted background
      private boolean highlighted = false;
      // if each title is shown on the same row as its value (no border)
      private boolean compact = false;
      
      // items and panels that will hold the UI components
      private JPanel firstPanel, secondPanel;
      private ExtendedLabel firstTitle, secondTitle;
      private JPanel scrollToFirst, scrollToSecond;
      private ExtendedLabel firstValue, secondValue;
      private JPanel firstValuePanel, secondValuePanel;
      
      private String firstText, secondText;
      
      // choose if the two titles should be hidden or shown (ignored in compact mode)
      public void setTitlesVisible(boolean pVisible)
      {
         if (compact)
         {
            return;
         }
         // Visibility is changed only when it differs, to avoid needless updates.
         if (firstTitle.isVisible() != pVisible)
         {
            firstTitle.setVisible(pVisible);
         }
         if (secondTitle.isVisible() != pVisible)
         {
            secondTitle.setVisible(pVisible);
         }
      }
      
      // displays two titles on the first and second panels
      public void setHeadings(String[] pFirstHeading, Color pFirstColor, String[] pSecondHeading, Color pSecondColor)
      {
         // A non-null heading must hold at least two entries: index 0 is shown bold in the given
         // colour, index 1 on the next line, both unescaped.
         if (pFirstHeading != null)
         {
            firstTitle.setText("<html><b><font color=#" + TextEscaper.toHexColor(pFirstColor) + ">"
               + pFirstHeading[0] + "</font></b><br>" + pFirstHeading[1] + "</html>");
         }
         else
         {
            firstTitle.setText("");
         }
         
         if (pSecondHeading != null)
         {
            secondTitle.setText("<html><b><font color=#" + TextEscaper.toHexColor(pSecondColor) + ">"
               + pSecondHeading[0] + "</font></b><br>" + pSecondHeading[1] + "</html>");
         }
         else
         {
            secondTitle.setText("");
         }
      }
      
      // sets the two texts on the first and second panels; if the panel is highlighted,
      // it determines the appropriate colors for each value
      public void setValues(String pFirstText, String pSecondText)
      {
         // With highlighting on, both sides get the changed background when the raw texts differ;
         // otherwise both stay white.
         if (highlighted)
         {
            Color[] colors = chooseColors(pFirstText, pSecondText);
            firstValuePanel.setBackground(colors[0]);
            secondValuePanel.setBackground(colors[1]);
            firstValue.setBackground(colors[0]);
            secondValue.setBackground(colors[1]);
         }
         else 
         {
            firstValuePanel.setBackground(Color.WHITE);
            secondValuePanel.setBackground(Color.WHITE);
            firstValue.setBackground(Color.WHITE);
            secondValue.setBackground(Color.WHITE);
         }
         
         // Null or empty shows the localized "empty" text. The first text has spaces around commas
         // trimmed to ", ", while the second only gets a space added after each comma, so "a ,b"
         // becomes "a, b" on the first side.
         String firstText = ((pFirstText == null || pFirstText.length() == 0) ? LocalizedStrings.getString(
            AbstractApplication.getResourceBundle(), "empty") : pFirstText.replaceAll("\\s*,\\s*", ", "));
         String secondText = ((pSecondText == null || pSecondText.length() == 0) ? LocalizedStrings.getString(
            AbstractApplication.getResourceBundle(), "empty") : pSecondText.replaceAll(",", ", "));
         
         // The stored texts are the displayed, normalized forms, not the raw arguments passed in.
         this.firstText = firstText;
         this.secondText = secondText;
         
         // Escaped before wrapping in html, so angle brackets in keywords show literally.
         firstValue.setText("<html>" + TextEscaper.escapeHtml(firstText) + "</html>");
         secondValue.setText("<html>" + TextEscaper.escapeHtml(secondText) + "</html>");
      }
      
      public String getFirstText()
      {
         return firstText;
      }
      
      public String getSecondText()
      {
         return secondText;
      }
      
      public String getTextFor(boolean p1st)
      {
         if (p1st)
         {
            return firstText;
         }
         else
         {
            return secondText;
         }
      }
      
      // determines the colors of the two values (used for marking difference)
      private Color[] chooseColors(String pFirst, String pSecond)
      {
         Color[] bkgs = new Color[2];
         // A null first value counts as unchanged; a null second with a non-null first counts as
         // changed.
         if (pFirst == null || pFirst.equals(pSecond))
         {
            bkgs[0] = Color.WHITE;
            bkgs[1] = Color.WHITE;
         }
         else
         {
            bkgs[0] = KeywordAnalyzerReport.CHANGED_BACKGROUND;
            bkgs[1] = KeywordAnalyzerReport.CHANGED_BACKGROUND;
         }
         
         return bkgs;
      }
      
      // creates a new KeywordRow instance
      public KeywordRow(
         String pTitle, // the title (common to the two entries)
         boolean pCompact, // whether each title is shown on the same row as its value (no border)
         JPanel pScrollToFirst,
         JPanel pScrollToSecond // helper panels used for scrolling to the corresponding ("matching")
                                // entry when the mouse is pressed on the other row
      )
      {
         compact = pCompact;
         scrollToFirst = pScrollToFirst;
         scrollToSecond = pScrollToSecond;
         
         // build panels
         firstTitle = new ExtendedLabel();
         secondTitle = new ExtendedLabel();
         firstValue = new ExtendedLabel();
         secondValue = new ExtendedLabel();
         
         firstPanel = new JPanel(new BorderLayout());
         firstPanel.setBackground(Color.WHITE);
         secondPanel = new JPanel(new BorderLayout());
         secondPanel.setBackground(Color.WHITE);
         firstValuePanel = new JPanel(new BorderLayout());
         secondValuePanel = new JPanel(new BorderLayout());
         firstValuePanel.setBackground(Color.WHITE);
         secondValuePanel.setBackground(Color.WHITE);
         
         firstValuePanel.add(firstValue, BorderLayout.CENTER);
         secondValuePanel.add(secondValue, BorderLayout.CENTER);
         
         // In bordered mode the title sits in the border and the heading below the value; in
         // compact mode the bold localized title sits to the left and the headings are never used.
         if (!pCompact)
         {
            applyTitledBorder(firstPanel, BorderFactory.createTitledBorder(LocalizedStrings.getString(
               AbstractApplication.getResourceBundle(), pTitle)));
            applyTitledBorder(secondPanel, BorderFactory.createTitledBorder(LocalizedStrings.getString(
               AbstractApplication.getResourceBundle(), pTitle)));
            
            firstPanel.add(firstTitle, BorderLayout.SOUTH);
            firstPanel.add(firstValuePanel, BorderLayout.CENTER);
            secondPanel.add(secondTitle, BorderLayout.SOUTH);
            secondPanel.add(secondValuePanel, BorderLayout.CENTER);
         }
         else
         {
            firstTitle.setText("<html><b>" + TextEscaper.escapeHtml(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), pTitle))
               + ":&nbsp;</b></html>");
            firstPanel.add(firstTitle, BorderLayout.WEST);
            firstPanel.add(firstValuePanel, BorderLayout.CENTER);
            
            secondTitle.setText("<html><b>" + TextEscaper.escapeHtml(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), pTitle))
               + ":&nbsp;</b></html>");
            secondPanel.add(secondTitle, BorderLayout.WEST);
            secondPanel.add(secondValuePanel, BorderLayout.CENTER);
         }
         
         addScrollListeners();
      }
      
      // sets listners to the UI components; when a mouse button is pressed on a component
      // from the first panel, the second panel scrolls to the correspondent entry; the same
      // happens when a mouse button is pressed on a component from the second panel, only that
      // it scrolls to the first entry
      private void addScrollListeners()
      {
         // Pressing anywhere on a first-side component scrolls the other side's panel so its
         // matching entry is visible, and the reverse for the second side.
         MouseListener mlUpdateSecond = new MouseListener()
         {
            public void mouseClicked(MouseEvent e)
            {}
            
            public void mousePressed(MouseEvent e)
            {
               scrollToSecond.scrollRectToVisible(secondPanel.getBounds());
            }
            
            public void mouseReleased(MouseEvent e)
            {}
            
            public void mouseEntered(MouseEvent e)
            {}
            
            public void mouseExited(MouseEvent e)
            {}
         };
         
         MouseListener mlUpdateFirst = new MouseListener()
         {
            public void mouseClicked(MouseEvent e)
            {}
            
            public void mousePressed(MouseEvent e)
            {
               scrollToFirst.scrollRectToVisible(firstPanel.getBounds());
            }
            
            public void mouseReleased(MouseEvent e)
            {}
            
            public void mouseEntered(MouseEvent e)
            {}
            
            public void mouseExited(MouseEvent e)
            {}
         };
         
         // The listener is added to each child too, since a press over a child label does not
         // reach the parent panel.
         firstPanel.addMouseListener(mlUpdateSecond);
         firstValue.addMouseListener(mlUpdateSecond);
         firstValuePanel.addMouseListener(mlUpdateSecond);
         firstTitle.addMouseListener(mlUpdateSecond);
         
         secondPanel.addMouseListener(mlUpdateFirst);
         secondValue.addMouseListener(mlUpdateFirst);
         secondValuePanel.addMouseListener(mlUpdateFirst);
         secondTitle.addMouseListener(mlUpdateFirst);
      }
      
      // customizes the title border
      public void applyTitledBorder(JPanel p, TitledBorder tb)
      {
         Font f = tb.getTitleFont();
         // Keeps the border font family but makes it bold and one point larger.
         tb.setTitleFont(new Font(f.getName(), Font.BOLD, f.getSize() + 1));
         p.setBorder(tb);
      }
      
      // sets whether the keyword row is highlighted
      public void setHighlighted(boolean pHighlighted)
      {
         // Takes effect only on the next setValues call.
         highlighted = pHighlighted;
      }
      
      // returns the panel corresponding to the first entry
      public JPanel getFirstPanel()
      {
         return firstPanel;
      }
      
      // returns the panel corresponding to the second entry
      public JPanel getSecondPanel()
      {
         return secondPanel;
      }
   }
}
