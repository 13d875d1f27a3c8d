/*
 * Base for tree panels whose selection is collected into an InputValues map from top-level node
 * names to lists of child texts. saveSelection reads the tree's selected paths into selectedData,
 * and createResult hands that data back, never null.
 */
package com.evdevel.awebrank.ui.reports.inputpanels;

import com.evdevel.data.InputValues;
import com.evdevel.ui.AbstractUITreeInputPanel;
import com.evdevel.ui.InputTreeNode;
import com.evdevel.ui.InterfaceContext;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;

import javax.swing.tree.TreePath;

/**
 * A generic panel used for hierarchical selections
 * 
 * 
 */
public abstract class TreeSelectionInputPanel extends AbstractUITreeInputPanel {

	/** contains data about selected values on the tree */
	protected InputValues selectedData;

	protected HashSet selectedNodes;

	/**
	 * @see AbstractUITreeInputPanel#AbstractUITreeInputPanel(InterfaceContext)
	 */
	public TreeSelectionInputPanel(InterfaceContext context) {

		super(context);

		this.selectedData = new InputValues();
	}

	/**
	 * @see AbstractUITreeInputPanel#AbstractUITreeInputPanel(InterfaceContext, int)
	 */
	public TreeSelectionInputPanel(InterfaceContext context, int treeStyle) {

		super(context, treeStyle);

		this.selectedData = new InputValues();
	}

	/**
	 * Sets the selection data
	 */
	public void setData(InputValues data) {

		this.selectedData = data;
	}

	/**
	 * Returns the selection data
	 */
	public InputValues getData() {

		return this.selectedData;
	}

	protected void saveSelection() {

		// Does nothing when the inherited selectable flag is false.
		if (!selectable)
			return;

		TreePath selPaths[] = getTree().getSelectionPaths();
		// Replaces the data with a fresh InputValues when its type is -1.
		if (this.selectedData.getType() == -1) {
			this.selectedData = new InputValues();
		}

		for (int i = 0; selPaths != null && i < selPaths.length; i++) {
			TreePath selPath = selPaths[i];
			// Path component 1 is the engine node and component 2, if present, a query under it; a
			// root-only path has no engine and adds nothing.
			Object engineName = selPath.getPathCount() > 1 ? selPath
					.getPathComponent(1) : null;
			if (selPath.getPathCount() > 2) {
				String queryText = selPath.getPathComponent(2).toString();

				// A query named "/" is stored as an empty string.
				this.selectedData.getOrCreateList(engineName.toString(), true)
						.add(
								queryText.compareTo("/") == 0 ? ""
										: queryText);

			} else {
				// Selecting an engine node alone adds the content of each child, with the same "/"
				// to empty string rule. Example: an engine with children "/" and "a" adds "" and
				// "a".
				if (engineName != null) {
					InputTreeNode engineNode = getTreeModel().getNodeByName(
							engineName.toString());
					if (engineNode != null) {
						ArrayList queries =
								selectedData.getOrCreateList(
										engineName.toString(), false);

						if (engineNode.getChildCount() > 0) {
							Enumeration childrenQuery = engineNode.children();
							while (childrenQuery.hasMoreElements()) {
								Object queryInfo =
										((InputTreeNode) childrenQuery
												.nextElement()).GetContent();

								queries
										.add(queryInfo.toString().compareTo(
												"/") == 0 ? ""
												: queryInfo.toString());
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected InputValues createResult() {
		// Falls back to an empty InputValues when setData was given null.
		return selectedData != null ? selectedData : new InputValues();
	}
}
