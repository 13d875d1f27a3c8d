package com.evdevel.ui;

/**
 * A panel of a report view that belongs to the view host (an output panel or the comparison
 * header).
 */
public abstract class ReportPanel
{
  /**
   * The host given at construction; never replaced.
   */
  private ViewHost owner;

  public ReportPanel( ViewHost owner )
  {
    this.owner = owner;
  }

  public ViewHost getOwner()
  {
    return owner;
  }

  /** True when the panel has what it shows. */
  public abstract boolean isReady();
}
