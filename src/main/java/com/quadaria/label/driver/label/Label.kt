package com.quadaria.label.driver.label

import android.net.Uri
import java.util.Calendar

/**
 * 标签
 * 包含标签在SDK的私有数据，
 * 标签的操作接口在Device中
 */
interface Label {
    /**
     * 标签状态
     */
    enum class Status(val status: Int) {
        /**
         * 记录中
         */
        RECORDING(0x55),

        /**
         * 闲置中
         */
        IDLE(0xAA),

        /**
         * 停止
         */
        STOP(0xCC),

        /**
         * 准备好的状态
         */
        READY(0x33);
    }

    /**
     * 获得标签唯一标识符
     *
     * @return
     */
    val cid: LabelIdentifier

    /**
     * 获取标签的SDK引用时间
     *
     * @return
     */
    val createdTime: Calendar

    /**
     * 获得ID（与CID不同，ID允许应用层转换
     *
     * @return
     */
    val id: String

    /**
     * 标签设置
     * @return
     */
    val labelSetting: LabelSetting?

    /**
     * 获取标签固件信息
     *
     * @return
     */
    val firmwareInfo: FirmwareInfo?

    /**
     * 获取标签状态
     */
    val status: Status

    /**
     * 获得标签名。（默认为CID)
     * 如果多次使用的标签，可使用名字区分。
     *
     * @return
     */
    @get:Deprecated("已不再生效此设置", replaceWith = ReplaceWith("[LabelSetting.getLabelNickname]"))
    @set:Deprecated("已不再生效此设置", replaceWith = ReplaceWith("[LabelSetting.Builder.setLabelName]"))
    var name: String

    /**
     * 获得与标签相关联的URI
     *
     * @return
     */
    val labelUri: Uri?

    /**
     * 获得标签标记点
     *
     * @return
     */
    val markPoints: IntArray

    /**
     * 获得标签容量
     *
     * @return
     */
    val size: Int

    /**
     * 标签最近读取时间
     *
     * @return
     */
    val labelLastReadTime: Calendar

    /**
     * 获得标签应当读取的记录数
     *
     * @return
     */
    val labelRecordCapacity: Int

    /**
     * 判断标签是否有读取密码
     *
     * @return
     */
    fun hasReadPassword(): Boolean

    /**
     * 判断标签是否有写入密码
     *
     * @return
     */
    fun hasWritePassword(): Boolean

    /**
     * 设置标签读取密码
     *
     * @param password
     */
    fun setReadPassword(password: String)

    /**
     * 设置标签写入密码
     *
     * @param password
     */
    fun setWritePassword(password: String)


    /**
     * 获取标签最近更新SDKType
     *
     * @return
     */
    val sdkLastType: Int

    /**
     * 获取当前标签的型号
     *
     * @return
     */
    val type: Int

    /**
     * 得到标签最近的电压
     *
     * @return
     */
    val lastPower: Float

    /**
     * 是否是温湿度标签，分割高低温报警
     *
     * @return
     */
    val isDivideHLWarningLabel: Boolean

    /**
     * 是否是外传感标签
     *
     * @return
     */
    val isAttachableExternalSensorLabel: Boolean
    /**
     * Compare with isDivideHLWarningLabel, which marks labels that split high and low alarms.
     */
    val isTempOnlyLabel: Boolean
    /**
     * One check for each channel type that LabelDriver registers: NFC, BLE and USB.
     */
    fun isNfcLabel(): Boolean
    fun isBleLabel(): Boolean
    fun isUsbLabel(): Boolean


    /**
     * 是否是循环标签（可结束当前记录进行使用
     */
    val isRecyclableLabel: Boolean

    /**
     * CHANNEL_TYPE_NFC ("NTHS") and CHANNEL_TYPE_BLE ("BTHS") are not the same strings as
     * Device.TYPE_NFC ("NFC") and Device.TYPE_BLE ("BLE"). Never compare one set with the other.
     * The TYPE_* label codes 1 to 3 are deprecated, so do not rely on type returning them.
     */
    companion object {
        /**
         * 标签类型 温湿度标签
         */
        @Deprecated("已不再使用")
        const val TYPE_TH_LABEL = 0x01

        /**
         * 标签类型 仅温度标签
         */
        @Deprecated("已不再使用")
        const val TYPE_TONLY_LABEL = 0x02

        /**
         * 标签类型 温湿度自生长标签
         */
        @Deprecated("已不再使用")
        const val TYPE_SOC_LABEL = 0x03

        /**
         * 官网URL
         */
        const val TYPE_QUADARIA_TH_LABEL_URL = "http://www.vendor.example"

        /**
         * 官网老版本URL
         */
        const val TYPE_QUADARIA_TH_LABEL_URL_OLD = "http://www.vendor.example/app/vendor.apk"

        /**
         * 通道类型 - NFC
         */
        const val CHANNEL_TYPE_NFC = "NTHS"

        /**
         * 通道类型 - BLE
         */
        const val CHANNEL_TYPE_BLE = "BTHS"
    }
}
