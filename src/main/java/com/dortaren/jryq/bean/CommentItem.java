/*
 * Serializable public-field holder for one comment, its author and like state, plus a reply's
 * content and author; boxed isLike stays null until set.
 */
package com.dortaren.jryq.bean;

import java.io.Serializable;

public class CommentItem implements Serializable {
    public String content;
    public String avatar;
    public String nick;
    public String datetime;
    public String id;
    public String userId;
    public String likeNumber;
    public Boolean isLike;
    public String replyContent;
    public String replyAvatar;
    public String replyNick;
    public String replyUserId;
    public int isReply;
    public String aid;
    public int viewType;
}
