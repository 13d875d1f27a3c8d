package com.evdevel.linkmanager.ui.table.cell;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A table cell showing a value (a position or a count) and, beside it, the change against the
 * compared period: an icon and the difference. The cell background can be shown as set or, for a
 * cell that lies in two greyed parts of a report at once, merged into a darker shade.
 */
@SuppressWarnings( "serial" )
public class PositionCell extends JPanel
{
  private JLabel positionLabel = new JLabel();

  private JLabel changeLabel = new JLabel();

  private Color cellBackground = Color.WHITE;

  private boolean merged = false;

  public PositionCell()
  {
    super( new BorderLayout( 4, 0 ) );
    positionLabel.setHorizontalAlignment( SwingConstants.RIGHT );
    changeLabel.setHorizontalAlignment( SwingConstants.LEFT );
    // The difference text is drawn to the right of the change icon.
    changeLabel.setHorizontalTextPosition( SwingConstants.RIGHT );
    // Transparent labels let the panel's background, plain or merged, show through.
    positionLabel.setOpaque( false );
    changeLabel.setOpaque( false );
    add( positionLabel, BorderLayout.CENTER );
    add( changeLabel, BorderLayout.EAST );
    setBorder( BorderFactory.createEmptyBorder( 0, 2, 0, 4 ) );
    // Without this the panel would not paint its background, and cell colours would not show.
    setOpaque( true );
  }

  public void setTextColor( Color color )
  {
    // Set on the panel too, so it matches the labels.
    setForeground( color );
    positionLabel.setForeground( color );
    changeLabel.setForeground( color );
  }

  public void setCellBackground( Color color )
  {
    cellBackground = color;
    applyBackground();
  }

  /** The cell shows the darker shade of its background. */
  public void useMergedBackground()
  {
    merged = true;
    applyBackground();
  }

  /** The cell shows its background as set. */
  public void useDefaultBackground()
  {
    merged = false;
    applyBackground();
  }

  public void setPositionText( String text )
  {
    positionLabel.setText( text );
  }

  /** The change icon and the difference text; nulls clear them. */
  public void setChange( ImageIcon icon, String text )
  {
    changeLabel.setIcon( icon );
    changeLabel.setText( text );
  }

  private void applyBackground()
  {
    // A null background is drawn as white.
    Color c = cellBackground == null ? Color.WHITE : cellBackground;
    // Color.darker() scales each component by 0.7; for example, white (255,255,255) becomes
    // (178,178,178).
    setBackground( merged ? c.darker() : c );
  }
}
