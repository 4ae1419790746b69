/*
 * Plain holder for one person record, with its image as Base64 text.
 */
package com.landevio.sdk.mpbasecore.auth;

/**
 * 人员信息
 */
public class MPBasePerson {
    public String personNo;
    public String libName;
    public String personName;
    public String imgBase64;
}
