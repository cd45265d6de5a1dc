/*
 * One visit record: the visited and visiting user ids, the visit time and the visitor's display
 * data, with isFollowed, isVip and sex kept as ints.
 */
package com.sellevik.social.entity.resp;

public class VisitorEntity {

    public String visitedUserId;


    public String visitTime;


    public String visitUserId;

    public int isFollowed;


    public String visitHeadImg;

    public String userHobbies; //爱好标签

    public int    age;

    public String visitNickName;

    public int   sex;

    public int isVip;

    public long    id;

    public String  selfIntroduce;

}
