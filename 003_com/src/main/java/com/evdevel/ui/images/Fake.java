/*
 * Empty serializable marker class with a fixed serialVersionUID and no members.
 */
package com.evdevel.ui.images;

import java.io.Serializable;

public class Fake implements Serializable{
    public static final long serialVersionUID = 1111111L;
}
