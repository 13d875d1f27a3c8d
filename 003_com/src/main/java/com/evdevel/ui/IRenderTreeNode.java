/*
 * Declares what a tree node supplies for display: its foreground colour and its text.
 */
package com.evdevel.ui;

import java.awt.Color;
import java.io.Serializable;

public interface IRenderTreeNode extends Serializable{


    Color GetForegroundColor();
    String GetDisplayString();
}
