/*
 * Serializable holder of four string fields for one home list entry.
 */
package com.dortaren.jryq.bean;

import java.io.Serializable;

public class HomeListItem implements Serializable{
    public String title;
    public String lookup;
    public String up;
    public String looked;
}
