/*
 * Serializable public-field holder for one user profile: avatar, nick, video and fan counts,
 * intro, follow state.
 */
package com.dortaren.jryq.bean;

import java.io.Serializable;

public class FindGridviewItem implements Serializable {
    public String avatar;
    public String nick;
    public String videoNumber;
    public String fansNumber;
    public String intro;
    public boolean isFollow;
    public String type;
    public String uid;
}
