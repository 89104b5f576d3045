/*
 * Keeps one shared instance that passes hex-string requests to an EmvL2.EmvFetchDataHandler and
 * returns its byte results as hex strings. The single failure value "-1" covers a missing handler,
 * empty input, a null or empty result, and any Exception or Error thrown on the way.
 * setEmvFetchDataHandler must be called before either method can succeed, and both methods wait 50
 * ms before calling the handler.
 */
package com.dorvovan.libpboc.fetchdata;

import android.os.SystemClock;
import android.text.TextUtils;

import com.dorvovan.libpboc.ByteUtils;
import com.dorvovan.libpboc.EmvL2;

public class FetchDataDeal {
    private static FetchDataDeal instance = new FetchDataDeal();

    /**
     * Stays null until setEmvFetchDataHandler is called, and while it is null both methods return
     * "-1" without waiting.
     */
    private EmvL2.EmvFetchDataHandler handler;

    private FetchDataDeal() {
    }

    public static FetchDataDeal getInstance() {
        return instance;
    }

    public String jniApduIC(String apdu) {
        if (TextUtils.isEmpty(apdu) || handler == null) {
            return "-1";
        }
        try {
            SystemClock.sleep(50);
            // The hex request is decoded to bytes for the handler, and the reply is hex-encoded
            // again, so callers only ever see strings.
            byte[] result = handler.sendApdu(ByteUtils.hexString2ByteArray(apdu));
            if (result == null) {
                return "-1";
            }
            return ByteUtils.byteArray2HexString(result);
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        } catch (Error e) {
            e.printStackTrace();
            return "-1";
        }
    }

    public String jniIcTrack() {
        if (handler == null) {
            return "-1";
        }
        try {
            SystemClock.sleep(50);
            byte[] icTrack = handler.fetchIcTrackInfo();
            if (icTrack == null || icTrack.length <= 0) {
                return "-1";
            }
            try {
                // The first two bytes give the first length in BCD. The second length is read from
                // the two bytes just past the first block. For example, if the first length
                // decodes to 20, the second is read from indices 22 and 23.
                int track1Len = ByteUtils.bcdByteArray2Int(icTrack[0], icTrack[1]);
                int track2Len = 0;
                if (icTrack.length > track1Len) {
                    track2Len = ByteUtils.bcdByteArray2Int(icTrack[track1Len + 2], icTrack[track1Len + 3]);
                }
                // Both lengths must be positive. A first length equal to or past the array size
                // leaves track2Len at 0 and returns "-1", and an index past the end throws and is
                // caught below. The whole buffer is returned, not cut down to the two blocks.
                if (track1Len <= 0 || track2Len <= 0) {
                    return "-1";
                }
                return ByteUtils.byteArray2HexString(icTrack) + "";
            } catch (NullPointerException e) {
                return "-1";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        } catch (Error e) {
            e.printStackTrace();
            return "-1";
        }
    }

    public void setEmvFetchDataHandler(EmvL2.EmvFetchDataHandler handler) {
        this.handler = handler;
    }

}
