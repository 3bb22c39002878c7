package com.ali.unit.rule.help;

import com.ali.unit.rule.constant.RouterConstant;

import org.apache.flink.shaded.com.taobao.diamond.mq.client.Diamond;

import java.io.IOException;

/** Whether the units of VIPServer tags are used. */
public class VipserverHelp {

    /** Whether the Diamond switch com.ali.unit.vip_switch is "on"; off when it can't be read. */
    public static boolean isVipserverOpen() {
        try {
            return RouterConstant.BUTTON_OPENED.equals(Diamond.getConfig(
                    RouterConstant.VIPSERVER_OPEN_SWITCH_DATA_ID, RouterConstant.COMMON_GROUP_ID,
                    RouterConstant.DIAMOND_READ_TIME_OUT));
        } catch (IOException e) {
            return false;
        }
    }
}
