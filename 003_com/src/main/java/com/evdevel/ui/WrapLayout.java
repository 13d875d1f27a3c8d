package com.evdevel.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * FlowLayout subclass that fully supports wrapping of components.
 * 
 */
public class WrapLayout extends FlowLayout {
	private Dimension preferredLayoutSize;

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a new <code>WrapLayout</code> with a left alignment and a
	 * default 5-unit horizontal and vertical gap.
	 */
	public WrapLayout() {
		super(LEFT);
	}

	/**
	 * Constructs a new <code>WrapLayout</code> with the specified alignment and
	 * a default 5-unit horizontal and vertical gap.
	 * 
	 * @param align
	 *            the alignment value
	 */
	public WrapLayout(int align) {
		super(align);
	}

	/**
	 * Creates a new wrap layout manager with the indicated alignment and the
	 * indicated horizontal and vertical gaps.
	 * 
	 * @param align
	 *            the alignment value
	 * @param hgap
	 *            the horizontal gap between components
	 * @param vgap
	 *            the vertical gap between components
	 */
	public WrapLayout(int align, int hgap, int vgap) {
		super(align, hgap, vgap);
	}

	/**
	 * Returns the preferred dimensions for this layout given the <i>visible</i>
	 * components in the specified target container.
	 * 
	 * @param target
	 *            the component which needs to be laid out
	 * @return the preferred dimensions to lay out the subcomponents of the
	 *         specified container
	 */
	public Dimension preferredLayoutSize(final Container target) {
		return layoutSize(target, true);
	}

	/**
	 * Returns the minimum dimensions needed to layout the <i>visible</i>
	 * components contained in the specified target container.
	 * 
	 * @param target
	 *            the component which needs to be laid out
	 * @return the minimum dimensions to lay out the subcomponents of the
	 *         specified container
	 */
	public Dimension minimumLayoutSize(final Container target) {
		return layoutSize(target, false);
	}

	/**
	 * Computes the size needed to lay out the visible components in rows.
	 * 
	 * @param target
	 *            the container in which to do the layout
	 * @param preferred
	 *            flag indicating whether to calculate the preferred size or
	 *            minimal size
	 * 
	 * @return the dimension representing the size
	 */

	private Dimension layoutSize(final Container target, final boolean preferred) {
		checkContainer(target);

		synchronized (target.getTreeLock()) {
			// Each row must fit with the width allocated to the
			// container.
			// When the container width = 0, the preferred width of
			// the container
			// has not yet been calculated so lets ask for the maximum.

			int targetWidth = target.getSize().width;

			// A width of 0 means the container has not been sized yet; treating it as unbounded
			// puts everything on one row.
			if (targetWidth == 0) {
				targetWidth = Integer.MAX_VALUE;
			}

			int hgap = getHgap();
			int vgap = getVgap();
			Insets insets = target.getInsets();
			// Width taken by the insets and a gap on each side; it is subtracted before fitting
			// and added back at the end.
			int horizontalInsetsAndGap = insets.left + insets.right + (hgap * 2);
			int maxWidth = targetWidth - horizontalInsetsAndGap;

			// Fit components into the allowed width

			Dimension dim = new Dimension(0, 0);
			int rowWidth = 0;
			int rowHeight = 0;
			int nmembers = target.getComponentCount();

			for (int i = 0; i < nmembers; i++) {
				Component m = target.getComponent(i);

				if (m.isVisible()) {
					Dimension d = null;
					try {
						d = (preferred ? m.getPreferredSize() : m.getMinimumSize());
					} catch (IllegalArgumentException e) {

						// Components that throw while reporting their size are left out of the
						// calculation.
						continue;
					}

					// Can't add the component to current row.
					// Start a new row.

					if (rowWidth + d.width > maxWidth) {
						addRow(dim, rowWidth, rowHeight);
						rowWidth = 0;
						rowHeight = 0;
					}

					// Add a horizontal gap for all
					// components after the first
					if (rowWidth > 0) {
						rowWidth += getHgap();
					}

					rowWidth += d.width;
					rowHeight = Math.max(rowHeight, d.height);
				}
			}

			addRow(dim, rowWidth, rowHeight);
			dim.width += horizontalInsetsAndGap;
			dim.height += insets.top + insets.bottom + vgap * 2;

			return dim;
		}
	}

	/*
	 * A new row has been completed. Use the dimensions of this row to update
	 * the preferred size for the container.
	 * 
	 * @param dim update the width and height when appropriate
	 * 
	 * @param rowWidth the width of the row to add
	 * 
	 * @param rowHeight the height of the row to add
	 */
	private void addRow(Dimension dim, int rowWidth, int rowHeight) {
		dim.width = Math.max(dim.width, rowWidth);

		// The vertical gap goes only between rows, not above the first one.
		if (dim.height > 0) {
			dim.height += getVgap();
		}

		dim.height += rowHeight;
	}

	/**
	 * Lays out the container.
	 * 
	 * @param container
	 *            the container in which to do the layout
	 */
	public void layoutContainer(final Container container) {
		checkContainer(container);

		// Lay out directly only while the preferred size is unchanged;
		// otherwise lay out again up to the top-level container.
		Dimension currentSize = preferredLayoutSize(container);

		if (currentSize.equals(preferredLayoutSize)) {
			super.layoutContainer(container);
		} else {
			preferredLayoutSize = currentSize;

			Container top = container;

			for (;;) {
				Container parent = top.getParent();

				if (parent == null) {
					break;
				}

				top = parent;
			}

			container.invalidate();
			container.doLayout();
			top.doLayout();

		}
	}

	/**
	 * Shared listener that revalidates a container when it is resized.
	 */
	private static ComponentListener kResizeComponentListener = null;

	/**
	 * Adds the shared resize listener to the given container unless it is
	 * already registered.
	 * 
	 * @param container
	 *            the container in which to check it has the resize listener
	 */
	private static void checkContainer(final Container container) {
		boolean found = false;

		// One listener is shared by every container and created lazily; the identity check below
		// stops it being added twice.
		if (kResizeComponentListener == null) {
			kResizeComponentListener = new ComponentListener() {
				public void componentShown(ComponentEvent e) {
				}

				public void componentResized(ComponentEvent e) {
					e.getComponent().invalidate();
					e.getComponent().validate();
				}

				public void componentMoved(ComponentEvent e) {
				}

				public void componentHidden(ComponentEvent e) {
				}
			};
		}
		ComponentListener[] listeners = container.getComponentListeners();
		if (listeners != null) {
			for (ComponentListener l : listeners) {
				if (l == kResizeComponentListener) {
					found = true;
					break;
				}
			}
		}

		if (found == false) {
			container.addComponentListener(kResizeComponentListener);
		}
	}
}
