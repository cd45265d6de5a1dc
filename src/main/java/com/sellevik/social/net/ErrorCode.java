/*
 * Holds one shared constant, the expired-token code 2003.
 */
package com.sellevik.social.net;

public class ErrorCode {

    public static final int TOKEN_EXPIRED=2003;     //TOKEN过期

}
