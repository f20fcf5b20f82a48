package com.evdedex.api.ams.cm.types;

import com.evdedex.infra.log.LPMobileLog;

import org.json.JSONObject;

public class CSAT {

    /**
     * We have several different value on the response that should be checked before showing the CSAT.
     * After making all the checks we set this enum to describe the current state of CSAT.
     */
    public enum CSAT_SHOW_STATUS {
        NO_VALUE(-1),
        NOT_SHOWN(0),
        SHOWN(1),
        NO_NEED_TO_SHOW(2);

        private final int csatValue;

        CSAT_SHOW_STATUS(int i) {
            csatValue = i;
        }

        public int getCsatValue() {
            return csatValue;
        }

        /**
         * Unknown values fall back to NO_VALUE, as -1 does. For example 7 gives NO_VALUE and 2
         * gives NO_NEED_TO_SHOW.
         */
        public static CSAT_SHOW_STATUS getShownCsatForValue(int value) {
            for (CSAT_SHOW_STATUS csat: CSAT_SHOW_STATUS.values()) {
                if (csat.getCsatValue() == value) {
                    return csat;
                }
            }
            return NO_VALUE;
        }
    }

    private CSAT_SHOW_STATUS showedCsat = CSAT_SHOW_STATUS.NO_VALUE;
    public int csatRate = -1;
    public String csatResolutionConfirmation;
    public CsatStatus csatStatus;

    /**
     * Without a "csat" object the rate stays -1 and the status stays null. That still counts as
     * NOT_SHOWN.
     */
    public CSAT(final JSONObject jsonObject){
        JSONObject csatJsonObj = jsonObject.optJSONObject("csat");

        if (csatJsonObj != null && !jsonObject.isNull("csat")){

            csatRate = csatJsonObj.isNull("csatRate") ? -1 :
                    csatJsonObj.optInt("csatRate", -1);
            csatResolutionConfirmation = csatJsonObj.isNull("csatResolutionConfirmation") ? null :
                    csatJsonObj.optString("csatResolutionConfirmation", null);
            String csatState = csatJsonObj.isNull("status") ? null :
                    csatJsonObj.optString("status", null);
            // An unrecognised status string makes CsatStatus.get throw, so it fails this
            // constructor.
            csatStatus = CsatStatus.get(csatState);

        }
        calculateCsatShown();
    }

    /**
     * Sets 'showedCsat' to SHOWN or NOT_SHOWN.
     * CSAT counts as shown if rate > 0, or status is SKIPPED, or a resolution confirmation exists.
     */
    private void calculateCsatShown() {
        // A null status is not SKIPPED, so it does not count as shown. For example rate 0, FILLED
        // and no confirmation gives NOT_SHOWN, while rate 4 alone gives SHOWN.
        if (csatRate <= 0 && csatStatus != CsatStatus.SKIPPED && csatResolutionConfirmation == null) {
            showedCsat = CSAT_SHOW_STATUS.NOT_SHOWN;
        } else {
            showedCsat = CSAT_SHOW_STATUS.SHOWN;
        }
    }

    /**
    * Return the calculated CSAT show state.
    */
    public CSAT_SHOW_STATUS isShowedCsat() {
        LPMobileLog.d("CsatStatus","CSAT state = " + showedCsat.name());
        return showedCsat;
    }

}
