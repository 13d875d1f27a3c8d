package com.evdevel.linkmanager.ui.view.se;

import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.SearchHistory;

import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.Icon;

/**
 * The text filter of a report view's toolbar: the framework's filter pane with one criteria, the
 * row name, and its match modes (0 contains, 1 equals, 2 begins with, 3 regular expression).
 * Suggestions (texts searched before) are further criteria of the pane's popup: picking one puts
 * its text in the field with the match mode picked. The text the user leaves the field with is
 * kept in the search history.
 */
public abstract class SearchField extends ExtendedFilterPane
{
  private ArrayList suggestions = new ArrayList();

  public SearchField( ResourceBundle bundle )
  {
    super( bundle );
    AddCriteria( LocalizedStrings.getString( bundle, "name" ), null );
    // Criteria 0 (the name) starts selected with match mode 0 (contains).
    SetSelectedIndex( 0, 0 );
  }

  /** Called when the text or the match mode changes. */
  public abstract void onSearchChanged();

  @Override
  public void FilterData()
  {
    int criteria = GetSelectedCriteria();
    // Criteria 0 is the name; criteria i above 0 is suggestions[i - 1], since suggestions are
    // added in the same order as their criteria.
    if( criteria > 0 && criteria <= suggestions.size() )
    {
      // Goes back to the name criteria with the match mode picked, then filters by the
      // suggestion's text.
      SetSelectedIndex( 0, GetSelectedSubCriteria() );
      SetFilterText( (String)suggestions.get( criteria - 1 ) );
    }
    onSearchChanged();
  }

  @Override
  protected void LooseFocus()
  {
    super.LooseFocus();
    // The text is recorded after the pane has handled the focus loss.
    SearchHistory.add( getSearchText() );
  }

  public void addSuggestion( String text, Icon icon )
  {
    suggestions.add( text );
    AddCriteria( text, null, icon );
  }

  public void setMatchMode( int mode )
  {
    SetSelectedIndex( 0, mode );
  }

  public int getMatchMode()
  {
    return GetSelectedSubCriteria();
  }

  public String getSearchText()
  {
    return GetFilterText();
  }
}
