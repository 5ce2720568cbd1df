/*
 * Serializable public-field holder for one recommended post, like LookListItem but without intro,
 * comment total, star or fans fields. As there, jsonArray must be null for Java serialization to
 * succeed.
 */
package com.dortaren.jryq.bean;

import java.io.Serializable;

import org.json.JSONArray;

public class RecommendListItem implements Serializable{
    public String nick;
    public String title;
    public String site;
    public String avatar;
    public String uid;
    public int videoType;
    public String video;
    public String cover;
    public String aid;
    public String tag;
    public String source;
    public String likeNumber;
    public String shitNumber;
    public String view;
    public String create_time;
    public String type;
    public Boolean isLike;
    public Boolean isShit;
    public JSONArray jsonArray;
    public String playTime;
    public int flag;
}
