/*
 * Renders one cell of a ranking table whose values are RankData objects. Column 0 shows the search
 * engine's display name. Every other column is mapped through the parent view's column-type array
 * to one of: current position, previous position, change, page, best position, or URL text. The
 * change column is handed to a separate ChangeCellComponent. Positions and pages are stored
 * zero-based and shown one-based, and negative values show the localized "not found" text.
 * Unselected cells take their background from ReportUtils by row index.
 */
package com.evdevel.awebrank.ui.reports.serank;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.ChangeCellComponent;
import com.evdevel.awebrank.ui.reports.ChangePanel;
import com.evdevel.ui.OutputView;
import com.evdevel.util.Messages;
import com.evdevel.util.UrlUtils;

import java.awt.Color;
import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class CellRenderer extends DefaultTableCellRenderer {

   private static final ResourceBundle mStrBundle = Application.GetResourceBundle();
   /**
    * Text shown in place of a missing position, page or best rank; it is resolved once, when the
    * class loads.
    */
   private static final String kNotFoundString = Messages.getString(mStrBundle, "cr.no");
   
   private OutputView mParentView;
   /**
    * A single instance is reused for every cell whose column type is 2.
    */
   private ChangeCellComponent mChangeCellRenderer;
   
   private static final SearchEngineRegistry kSEManager = 
      SearchEngineRegistry.getInstance();
    
   public CellRenderer(OutputView parent) {
      
      mParentView = parent;
      mChangeCellRenderer = new ChangeCellComponent();
   }
   
   @Override
   public Component getTableCellRendererComponent(JTable table, Object value,
         boolean isSelected, boolean hasFocus, int row, int column) {
      
      // Empty cells still get their colors set, so they keep the selection or row background, but
      // their text is cleared.
      if (value == null) {
         SetColor(isSelected, Color.BLACK, table.getSelectionForeground(), table.getSelectionBackground(),row);
         setText(null);
         return this;
      }
      
      String valueStr;
      Color fg = Color.black;
      RankData rankData = (RankData) value;
      
      // The font is set before the column switch so every branch of this renderer uses it; the
      // change cell gets the same flag through isBold.
      boolean isBold = rankData.IsSelected();
      if (isBold) 
          setFont( ChangePanel.kBoldFont );
      else
          setFont( ChangePanel.kPlainFont );
      
      switch (column) {
         
         // Search engine name
         case 0: {
            
            setHorizontalAlignment(SwingConstants.LEFT);
               
            String id = SearchEngineRegistry.getInstance().getEngineKey(rankData.GetSEId());
            String displayName = kSEManager.getDisplayName(id);

            setText(displayName);
            break;
         }
         default: {
          
            setHorizontalAlignment(SwingConstants.CENTER);
            
            // The index is shifted by one because table column 0 is the engine name; for example,
            // table column 3 reads getColumnTypes()[2].
            switch(mParentView.getColumnTypes()[column-1]) {
               
               case 0: {
                  int pos = rankData.GetPosition();
                  
                  // Positions are zero-based: 0 is shown as "1" and 9 as "10", while any negative
                  // value is shown as the not-found text.
                  if (pos < 0) 
                     setText(kNotFoundString); 
                  else 
                     setText(String.valueOf(pos + 1));
                  break;
               }
               
               case 1: {
                  int pos = rankData.GetPrevPosition();
                  
                  if (pos < 0) 
                     setText(kNotFoundString); 
                  else 
                     setText(String.valueOf(pos + 1));
                  break;
               }
               
               case 2: {
                  // This returns a different component, so the color and border steps at the end
                  // of this method are not applied; fg is still black here.
                  return mChangeCellRenderer.GetTableCellRendererComponent(
                        table, value, isSelected, row, isBold, fg);
               }
               
               case 3: {
                  int page = rankData.GetPage();
                  
                  if (page < 0) 
                     setText(kNotFoundString);
                  else 
                     setText(String.valueOf(page + 1));
                  break;
               }
               
               case 4: {
                  int best = rankData.GetBest();
                  
                  // Only -1 means no best rank; for example, a stored 4 is shown as "5".
                  if (best == -1) 
                     setText(kNotFoundString); 
                  else 
                     setText(String.valueOf(best + 1));
                  break;
               }
               
               case 5: {
                   setHorizontalAlignment(SwingConstants.LEFT);

                   valueStr = rankData.GetDisplayString();    
                   //encoding support
                   valueStr = UrlUtils.decode(valueStr);
                   // The URL column uses the row's own URL color instead of black, and it returns
                   // through CellDecorator, so the shared color step and border below are skipped.
                   Color rowFGColor = rankData.GetURLColor();
                   
                   setText(valueStr);                  
                   
                   SetColor(isSelected, rowFGColor, table.getSelectionForeground(), table.getSelectionBackground(),row);
                   return com.evdevel.ui.util.CellDecorator.decorate( this, isSelected, 
                         column, column, rowFGColor, false);
               }
            }
         }  
      }

      // This shared tail runs for the engine-name column and for the position, previous-position,
      // page and best columns.
      SetColor(isSelected, fg, table.getSelectionForeground(), table.getSelectionBackground(),row);
      
      if (column == 0){
         // Only the engine-name column gets the cell border.
         setBorder(UserInterface.kCellBorder);
      }
      
      return this;
   }
   
   
   /**
    * Selection colors override fg; unselected cells use fg with the row-dependent background.
    */
   private void SetColor(boolean isSelected, Color fg, Color selForegroung, Color selBackground,int row){
     
         if (isSelected) {
            setForeground(selForegroung);
            setBackground(selBackground);
           
         } else {
            setForeground(fg);
            setBackground(ReportUtils.getRowColor(row));
         }
     
   }
}
