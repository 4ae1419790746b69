/*
 * Plain holder for an authorization answer: a code string and a message.
 */
package com.landevio.sdk.mpbasecore.auth;

/**
 * 设备授权结果
 */
public class MPAuthorityResponse {
    public String code;
    public String msg;
}
