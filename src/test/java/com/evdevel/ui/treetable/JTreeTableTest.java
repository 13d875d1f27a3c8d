/*
 * The tests drive JTreeTable and its adapter with a small in-memory model. CategoryModel exposes a
 * DefaultMutableTreeNode tree in two columns, the node itself and its child count, and tree()
 * builds a root with two categories of two projects each. The tests check that rows follow
 * expansion and collapse, that selecting a row selects its tree node, that a fixed-column table
 * scrolls only the remaining column, and that the empty adapter keeps the columns but has no rows.
 */
package com.evdevel.ui.treetable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.evdevel.ui.FixedColumnsTreeTable;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;

/**
 * The tree table shows the rows of its tree: expanding and collapsing nodes changes the table rows,
 * and each row reads its columns from the node on that row.
 */
class JTreeTableTest {

	/** root / two categories / two projects each; column 1 is the child count */
	static class CategoryModel extends AbstractTreeTableModel {
		CategoryModel(DefaultMutableTreeNode root) {
			super(root);
		}

		public int getColumnCount() {
			return 2;
		}

		public String getColumnName(int column) {
			return column == 0 ? "name" : "children";
		}

		public Class getColumnClass(int column) {
			return column == 0 ? TreeTableModel.class : Integer.class;
		}

		public Object getValueAt(Object node, int column) {
			// Column 0 returns the node itself, so toString gives its name; column 1 gives the
			// child count, which is 0 for a project leaf.
			return column == 0 ? node : Integer.valueOf(getChildCount(node));
		}

		public Object getChild(Object parent, int index) {
			return ((DefaultMutableTreeNode) parent).getChildAt(index);
		}

		public int getChildCount(Object parent) {
			return ((DefaultMutableTreeNode) parent).getChildCount();
		}
	}

	private static DefaultMutableTreeNode tree() {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("projects");
		for (int c = 1; c <= 2; c++) {
			DefaultMutableTreeNode cat = new DefaultMutableTreeNode("category" + c);
			cat.add(new DefaultMutableTreeNode("project" + c + "a"));
			cat.add(new DefaultMutableTreeNode("project" + c + "b"));
			root.add(cat);
		}
		return root;
	}

	@Test
	void expandingAndCollapsingChangesTheRows() {
		CategoryModel model = new CategoryModel(tree());
		JTreeTable table = new JTreeTable(model, null);

		// the root shows its categories
		assertEquals(3, table.getRowCount());
		// Row 0 is the open root, followed by category1 and category2; category1 on row 1 has 2
		// children.
		assertEquals("category2", table.getValueAt(2, 0).toString());
		assertEquals(Integer.valueOf(2), table.getValueAt(1, 1));

		table.expandAllNodes();
		// Fully expanded, the rows are root, category1, project1a, project1b, category2, project2a
		// and project2b, so row 3 is project1b and row 4 is category2.
		assertEquals(7, table.getRowCount());
		assertEquals("project1b", table.getValueAt(3, 0).toString());
		assertEquals(Integer.valueOf(0), table.getValueAt(3, 1));
		assertEquals("category2", ((TreeTableModelAdapter) table.getModel()).nodeForRow(4).toString());

		// the root stays open, the categories close
		table.CollapseAllNodes();
		// Back to 3 rows, because the root stays expanded.
		assertEquals(3, table.getRowCount());
		assertEquals("category2", table.getValueAt(2, 0).toString());
	}

	@Test
	void selectingATableRowSelectsItsNode() {
		JTreeTable table = new JTreeTable(new CategoryModel(tree()), null);
		table.expandAllNodes();
		// Row 5 of the expanded order is project2a.
		table.getSelectionModel().setSelectionInterval(5, 5);
		assertEquals("project2a", table.getTree().getSelectionPath().getLastPathComponent().toString());
	}

	@Test
	void fixedColumnsTableShownFirstScrollsOnlyTheOtherColumns() {
		CategoryModel model = new CategoryModel(tree());
		JTreeTable fixed = new JTreeTable(model, null);
		// One fixed column, the name column, so the scrolling part holds only the child-count
		// column.
		FixedColumnsTreeTable table = new FixedColumnsTreeTable(fixed, model,
			new TreeTableModelAdapter(model, fixed.getTree()), 1);
		table.GetDisplayComponent();
		// the name column stays fixed, the scrolling part shows only the child counts
		assertEquals(1, table.getColumnCount());
		assertEquals("children", table.getColumnName(0));
		// Row 1 is category1, and model column 1 gives its 2 children.
		assertEquals(Integer.valueOf(2), table.GetValueAt(1, 1));
	}

	@Test
	void emptyAdapterKeepsColumnsButHasNoRows() {
		CategoryModel model = new CategoryModel(tree());
		// Built from the model alone, so the column names still come from the model while
		// nodeForRow finds no node.
		TreeTableModelAdapter empty = TreeTableModelAdapter.GetEmptyModelFor(model);
		assertEquals(0, empty.getRowCount());
		assertEquals(2, empty.getColumnCount());
		assertEquals("children", empty.getColumnName(1));
		assertNull(empty.nodeForRow(0));
	}
}
