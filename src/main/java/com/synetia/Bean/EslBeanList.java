/*
 * Tracks known ESL devices by address, plus at most one pending picture upload per device. The
 * upload data is spread over parallel maps that all use the same address as key. addPicture
 * registers an upload only for an address already stored through add. getEslForUpdate picks any
 * pending device, canTryUploadAgain counts attempts up to 15, and cancelUploadPicture clears the
 * upload maps for a device. The per-device getters return "" or 0 when no upload is pending.
 */
package com.synetia.Bean;

import java.util.HashMap;
import java.util.Iterator;

public class EslBeanList {
    private HashMap<String, EslBean> eslBeans = new HashMap<>();
    private HashMap<String, String> eslPictureForUpload = new HashMap<>();
    private HashMap<String, String> eslCallbackUrl = new HashMap<>();
    private HashMap<String, Long> eslPictureTimestamps = new HashMap<>();
    private HashMap<String, Integer> eslUploadAttepmts = new HashMap<>();
    private HashMap<String, String> eslIds = new HashMap<>();
    private HashMap<String, String> eslUserIds = new HashMap<>();
    private HashMap<String, Long> eslPictureIds = new HashMap<>();

    public EslBean get(String address) {
        return eslBeans.get(address);
    }

    /**
     * Replaces any bean stored under the same address and leaves its upload state untouched.
     */
    public EslBean add(EslBean esl) {
        eslBeans.put(esl.getId(), esl);
        return esl;
    }

    /**
     * Returns null and stores nothing for an unknown address. Calling again for the same address
     * overwrites the pending picture and resets its attempt count to 0.
     */
    public EslBean addPicture(String address, String eslId, String image, long pictureId, String callbackUrl, String userId) {
        EslBean esl = eslBeans.get(address);
        if (esl != null) {
            eslPictureTimestamps.put(address, System.currentTimeMillis());
            eslCallbackUrl.put(address, callbackUrl);
            eslPictureForUpload.put(address, image);
            eslUploadAttepmts.put(address, 0);
            eslIds.put(address, eslId);
            eslUserIds.put(address, userId);
            eslPictureIds.put(address, pictureId);
            return esl;
        }
        return null;
    }

    /**
     * Clears all seven upload maps for the device; the device itself stays in eslBeans.
     */
    public void cancelUploadPicture(EslBean esl) {
        String address = esl.getId();
        eslPictureTimestamps.remove(address);
        eslCallbackUrl.remove(address);
        eslPictureForUpload.remove(address);
        eslUploadAttepmts.remove(address);
        eslIds.remove(address);
        eslUserIds.remove(address);
        eslPictureIds.remove(address);
    }

    public String getAckUrl(EslBean esl) {
        String res = eslCallbackUrl.get(esl.getId());
        if (res == null) {
            res = "";
        }
        return res;
    }

    public long getPictureId(EslBean esl) {
        Long res = eslPictureIds.get(esl.getId());
        if (res == null) {
            res = 0L;
        }
        return res;
    }

    public String getEslIdNotMac(EslBean esl) {
        String res = eslIds.get(esl.getId());
        if (res == null) {
            res = "";
        }
        return res;
    }

    public String getUserIdWhichNotUserId(EslBean esl) {
        String res = eslUserIds.get(esl.getId());
        if (res == null) {
            res = "";
        }
        return res;
    }

    /**
     * The pick follows HashMap iteration order, so which pending device is returned is not fixed.
     */
    public EslBean getEslForUpdate() {
        if (eslPictureForUpload.size() > 0) {
            Iterator<String> it = eslPictureForUpload.keySet().iterator();
            if (it.hasNext()) {
                String address = it.next();
                return eslBeans.get(address);
            }
        }
        return null;
    }

    /**
     * Each true result uses up one attempt. Starting from 0, calls 1 to 15 return true and call 16
     * returns false; without a pending upload the result is always false.
     */
    public boolean canTryUploadAgain(EslBean esl) {
        if (esl != null && eslPictureForUpload.containsKey(esl.getId())) {
            Integer attepmt = eslUploadAttepmts.get(esl.getId());
            if (attepmt == null) {
                attepmt = 0;
            }
            if (attepmt < 15) {
                attepmt = attepmt + 1;
                eslUploadAttepmts.put(esl.getId(), attepmt);
                return true;
            }
        }

        return false;
    }

    /**
     * True once a pending upload has recorded 15 attempts, which is the point where
     * canTryUploadAgain starts returning false.
     */
    public boolean isMaxAttepmtReached(EslBean esl) {
        return esl != null && eslPictureForUpload.containsKey(esl.getId()) && eslUploadAttepmts.get(esl.getId()) >= 15;
    }

    /**
     * Returns "" when no upload is pending for the device.
     */
    public String getPicture(EslBean esl) {
        String res = eslPictureForUpload.get(esl.getId());
        if (res == null) {
            res = "";
        }
        return res;
    }
}
