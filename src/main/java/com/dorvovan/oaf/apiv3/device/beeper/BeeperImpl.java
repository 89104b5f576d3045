/*
 * Sounds the beeper through SoundManager when Model.isWithoutBeeper() returns true, and through
 * the native Ddi.ddi_sys_set_beep call otherwise. Both overloads return early on negative input
 * and catch exceptions, NoSuchMethodError and UnsatisfiedLinkError, printing the stack trace
 * instead of rethrowing.
 */
package com.dorvovan.oaf.apiv3.device.beeper;

import android.content.Context;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Model;
import com.xinguodu.ddiinterface.Ddi;

class BeeperImpl implements Beeper {

    private Context mContext;
    private final SoundManager mSoundManager;

    BeeperImpl(Context context) {
        mContext = context;
        mSoundManager = new SoundManager();
    }

    @Override
    public void beep(int beep) {
        if (beep < 0) {
            return;
        }
        try {
            if (Model.isWithoutBeeper()) {
                LogUtils.info("mSoundManager beep");
                mSoundManager.beep(beep);
            }  else {
                LogUtils.info("ddi_sys_set_beep {}");
                Ddi.ddi_sys_set_beep(beep);
            }
        }catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

    }

    @Override
    public void beep(short high, short low) {

        // Only low is checked here, so a negative high is still packed: high -1 fills the upper 16
        // bits with 0xffff. For example, high 1 and low 200 give (1 << 16) | 200 = 65736.
        if (low < 0) {
            return;
        }
        try {
            if (Model.isWithoutBeeper()) {
                // On this path high is ignored and only low reaches SoundManager.
                mSoundManager.beep(low);
            } else {
                // upper 16 bits come from the first argument, lower 16 bits from the second
                int time = ((high & 0xffff) << 16) | (low & 0xffff);
                Ddi.ddi_sys_set_beep(time);
            }
        }catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }


}
