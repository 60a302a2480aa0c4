/*
 * Rounds floats half-up to a given number of decimal places, with temperature and humidity
 * precision read from LabelDriver; every public method funnels into roundToScale.
 */
package app.codec2

import com.quadaria.label.driver.label.LabelDriver
import java.math.BigDecimal
import java.text.DecimalFormat

/**
 * 浮点数四舍五入工具.
 */
object FloatRounder {
    private val oneDecimalFormat = DecimalFormat("0.0")
    private val twoDecimalFormat = DecimalFormat("0.00")

    @JvmStatic
    fun roundToInt(src: Float): Int {
        val result = roundToScale(src, 0)
        return result.toInt()
    }

    @JvmStatic
    fun roundTemperature(src: Float): Float {
        return roundToScale(src, LabelDriver.tempPrecision.value)
    }

    /**
     * 按指定小数位数四舍五入, 0 直接返回 0.
     */
    fun roundToScale(src: Float, scale: Int): Float {
        if (src == 0f) return 0f
        // Starting from src.toString() uses the float's shortest decimal text; HALF_UP rounds ties
        // away from zero, e.g. 2.5f at scale 0 gives 3 and -2.5f gives -3.
        val bigDecimal = BigDecimal(src.toString()).setScale(scale, BigDecimal.ROUND_HALF_UP)
        return bigDecimal.toFloat()
    }

    /**
     * 按湿度精度四舍五入.
     */
    @JvmStatic
    fun roundHumidity(src: Float): Float {
        return roundToScale(src, LabelDriver.humPrecision.value)
    }
}
