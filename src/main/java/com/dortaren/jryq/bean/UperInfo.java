/*
 * Serializable public-field holder for one user's id, nick, counts, avatar, intro and type.
 */
package com.dortaren.jryq.bean;

import java.io.Serializable;

public class UperInfo implements Serializable {
    public String uid;
    public String nick;
    public String videoNumber;
    public String fansNumber;
    public String avatar;
    public String intro;
    public String type;
}
