/*
 * Maps a label power reading to one of four drawables using thresholds 3, 2.8 and 2.6; for
 * example, 2.9 gives ic_power_2.
 */
package com.quadaria.temp.ble.driver.demo.utils

import com.beldelin.one.R

object LabelPowerUtil {
    fun getLabelPowerResource(power: Float): Int {
        if (power >= 3) {
            return R.drawable.ic_power_3
        } else if (power < 3 && power >= 2.8f) {
            return R.drawable.ic_power_2
        } else if (power < 2.8f && power >= 2.6f) {
            return R.drawable.ic_power_1
        } else if (power < 2.6 && power > 0) {
            return R.drawable.ic_power_0
        }
        // Zero, negative and NaN power fall through every branch to 0.
        return 0
    }
}
