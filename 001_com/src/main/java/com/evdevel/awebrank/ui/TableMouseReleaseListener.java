/*
 * Updates the dialog's Remove and Modify buttons on every mouse release over the table: Remove
 * needs any selected row, Modify exactly one.
 */
package com.evdevel.awebrank.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TableMouseReleaseListener extends MouseAdapter {
  private final AddressBookDialog owner;

  TableMouseReleaseListener(AddressBookDialog owner) {
    this.owner = owner;
  }

  public void mouseReleased(MouseEvent e) {
    boolean selected = owner.table.getSelectedRow() != -1;
    boolean selectedOnly = owner.table.getSelectedRowCount() == 1;

    owner.removeButton.setEnabled(selected);
    owner.modifyButton.setEnabled(selected && selectedOnly);
  }
}
