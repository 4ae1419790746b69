/*
 * Holds the front and back results of an ID card recognition as plain strings, and decrypts them
 * in place when the REST layer stores the response. checkResponseValidity accepts every response.
 * storeResponse is the only path into decryption. In each section that is present, every non-empty
 * field except image is replaced with the output of RimArmor's localDecryptProxy.
 */
package com.baidu.fsg.ocr.idcard.datamodel;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.fsg.base.armor.RimArmor;
import com.baidu.fsg.base.restnet.beans.IBeanResponse;

import java.io.Serializable;

/**
 * IDCardDetectResponse
 * 身份证识别结果
 */
public class IDCardDetectResponse implements IBeanResponse, Serializable {

    /**
     * 身份证正面识别结果
     */
    public FrontInfo frontInfo;
    /**
     * 身份证反面识别结果
     */
    public BackInfo backInfo;

    /**
     * 身份证正面识别结果类
     */
    public static class FrontInfo implements Serializable {
        /**
         * Fields default to "" so the empty checks skip values the server left out;
         * TextUtils.isEmpty also treats null as empty, so a field set to null is skipped too.
         */
        public String name = "";
        public String sex = "";
        public String nation = "";
        public String birth = "";
        public String address = "";
        public String id_card = "";
        /**
         * image is never passed to localDecryptProxy and keeps the value it was received with.
         */
        public String image = "";
        public String file_id = "";
    }

    /**
     * 身份证反面识别结果类
     */
    public static class BackInfo implements Serializable {
        public String sign_org = "";
        public String signdate = "";
        public String expdate = "";
        public String image = "";
        public String file_id = "";
    }


    @Override
    public boolean checkResponseValidity() {

        // No field is checked; any response, including one with both sections null, counts as
        // valid.
        return true;
    }

    @Override
    public void storeResponse(final Context context) {
        // Decryption overwrites the fields, so a second call would pass already decrypted text to
        // localDecryptProxy again.
        decryptResponseIfPossible();
    }

    /**
     * Uses the RimArmor singleton; a null frontInfo or backInfo skips that whole section, and
     * within a section each field is handled independently.
     */
    private void decryptResponseIfPossible() {
        RimArmor rimArmor = RimArmor.getInstance();
        if (frontInfo != null) {
            if (!TextUtils.isEmpty(frontInfo.name)) {
                frontInfo.name = rimArmor.localDecryptProxy(frontInfo.name);
            }
            if (!TextUtils.isEmpty(frontInfo.sex)) {
                frontInfo.sex = rimArmor.localDecryptProxy(frontInfo.sex);
            }
            if (!TextUtils.isEmpty(frontInfo.nation)) {
                frontInfo.nation = rimArmor.localDecryptProxy(frontInfo.nation);
            }
            if (!TextUtils.isEmpty(frontInfo.birth)) {
                frontInfo.birth = rimArmor.localDecryptProxy(frontInfo.birth);
            }
            if (!TextUtils.isEmpty(frontInfo.address)) {
                frontInfo.address = rimArmor.localDecryptProxy(frontInfo.address);
            }
            if (!TextUtils.isEmpty(frontInfo.id_card)) {
                frontInfo.id_card = rimArmor.localDecryptProxy(frontInfo.id_card);
            }
            if (!TextUtils.isEmpty(frontInfo.file_id)) {
                frontInfo.file_id = rimArmor.localDecryptProxy(frontInfo.file_id);
            }
        }

        if (backInfo != null) {
            if (!TextUtils.isEmpty(backInfo.sign_org)) {
                backInfo.sign_org = rimArmor.localDecryptProxy(backInfo.sign_org);
            }
            if (!TextUtils.isEmpty(backInfo.signdate)) {
                backInfo.signdate = rimArmor.localDecryptProxy(backInfo.signdate);
            }
            if (!TextUtils.isEmpty(backInfo.expdate)) {
                backInfo.expdate = rimArmor.localDecryptProxy(backInfo.expdate);
            }
            if (!TextUtils.isEmpty(backInfo.file_id)) {
                backInfo.file_id = rimArmor.localDecryptProxy(backInfo.file_id);
            }
        }
    }

}
