/*
 * Serializable public-field holder for one listed post, whose title, likeNumber, view and cover
 * feed RecyclerViewAdapter rows. Java serialization only succeeds while jsonArray is null, since
 * org.json.JSONArray is not Serializable; the boxed Boolean flags stay null until set.
 */
package com.dortaren.jryq.bean;

import java.io.Serializable;

import org.json.JSONArray;

public class LookListItem implements Serializable{
    public String create_time;
    public String title;
    public String site;
    public String nick;
    public String avatar;
    public String uid;
    public int videoType;
    public String video;
    public String cover;
    public String aid;
    public String intro;
    public String tag;
    public String source;
    public String likeNumber;
    public String shitNumber;
    public String view;
    public String type;
    public String dateTime;
    public Boolean isLike;
    public Boolean isShit;
    public Boolean isFollow;
    public int totalComment;
    public JSONArray jsonArray;
    public String playTime;
    public int flag;
    public int star;

    public String fansNumber;
}
