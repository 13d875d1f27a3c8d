package com.evdevel.ui;

import javax.swing.tree.TreeModel;

public interface InputTreeModel extends TreeModel {

  /**
   * Looks up a node of this model by its name.
   */
  InputTreeNode getNodeByName(String name);

  /**
   * Adds the specified input to the model.
   * 
   * @param input
   *          the input to be added
   */
  void addNode(InputTreeNode input);

  /**
   * Removes the specified input from the model.
   * 
   * @param input
   *          the input to be removed
   */
  void removeNode(InputTreeNode input);
}
