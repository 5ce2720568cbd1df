/*
 * Plain holder pairing an int id with text content; not Serializable.
 */
package com.dortaren.jryq.bean;

public class FlowItem {
    public int id;
    public String content;
}
