/*
 * Carries an inbound callback's business content, its encryption flag and its signature;
 * CallbackClient verifies sign over the other fields and decrypts bizContent when the flag is
 * true.
 */
package com.baidu.openfintech.client.request;

public class CallbackRequest {
	
	
	/**业务请求内容*/
	private String bizContent;

	/**bizContent参数是否需要加密*/
    private Boolean isNeedEncrypt;

    /**签名值*/
    private String sign;

	public String getBizContent() {
		return bizContent;
	}

	public void setBizContent(String bizContent) {
		this.bizContent = bizContent;
	}

	/**
	 * May return null; CallbackClient unboxes this value, so a missing flag ends in a
	 * NullPointerException there.
	 */
	public Boolean getIsNeedEncrypt() {
		return isNeedEncrypt;
	}

	public void setIsNeedEncrypt(Boolean isNeedEncrypt) {
		this.isNeedEncrypt = isNeedEncrypt;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}
    

}
