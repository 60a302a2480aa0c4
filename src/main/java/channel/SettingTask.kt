/*
 * Holds the protocols of one settings job in two lists, a payload list and a system list, along
 * with a priority, a stage number and an optional block that SettingDriver reads when routing
 * events. nextPendingProtocol hands out the first protocol that is neither done nor disabled,
 * checking the system list first, and records which list it came from. isAllDone reports when no
 * such protocol is left. setValid turns every unfinished protocol off, or back on, at once, which
 * is how SettingDriver ends a task early.
 */
package channel

import app.codec2.Comparisons.isNotNull
import app.setting.BlockList
import label.api.AbstractProtocol

/**
 * 电子标签设置任务
 *
 * 代表一个电子标签设置读写任务，包含优先级、协议列表和执行状态管理。
 * 支持普通协议和系统数据协议两套任务集合。
 *
 * @property priority 任务优先级
 * @property stage 当前任务阶段
 * @property block 关联的标签区域块
 * @property refCount 引用计数，>0表示任务正在被使用
 */
class SettingTask {

    val priority: Int
    private var payloadProtocols: MutableList<AbstractProtocol>? = null
    private var sysDataProtocols: List<AbstractProtocol>? = null

    constructor(priority: Int, payloadProtocols: MutableList<AbstractProtocol>, sysDataProtocols: List<AbstractProtocol>) {
        this.priority = priority
        this.payloadProtocols = payloadProtocols
        this.sysDataProtocols = sysDataProtocols
    }

    constructor(priority:Int, protocols: List<AbstractProtocol>) {
        this.priority = priority
        this.sysDataProtocols = protocols
    }

    constructor(priority:Int, protocol: AbstractProtocol) {
        this.priority = priority
        this.payloadProtocols = mutableListOf(protocol)
    }

    /** 当前任务阶段 */
    var stage: Int = 0

    /** 最近取出的协议是否来自载荷协议列表 */
    private var fromSysData = false

    /**
     * Starts at 1 and is lowered only by release(), so isInUse turns false after the first
     * release.
     */
    private var refCount = 1

    /**
     * 是否所有已启用的协议都已完成
     */
    fun isAllDone():Boolean{
        // A missing list counts as finished, so a task built from one list is done once that list
        // is.
        if (isNotNull(sysDataProtocols)) {
            for (sysDataProtocol in sysDataProtocols!!) {
                if (sysDataProtocol.isDone.not() && sysDataProtocol.isEnabled){
                    return false
                }
            }
        }
        if (isNotNull(payloadProtocols)){
            for (stream in payloadProtocols!!) {
                if (stream.isDone.not() && stream.isEnabled){
                    return false
                }
            }
        }
        return true
    }

    val isInUse: Boolean get() = refCount > 0

    fun isFromSysData(): Boolean = fromSysData

    /**
     * 设置是否有效
     * @param isValid 是否有效
     */
    fun setValid(isValid:Boolean){
        // Done protocols keep their enabled flag, so setValid(false) affects only pending work.
        payloadProtocols?.forEach { if (!it.isDone) it.isEnabled = isValid }
        sysDataProtocols?.forEach { if (!it.isDone) it.isEnabled = isValid }
    }

    fun getPayloadSize():Int {
        var total=0
        // Counts only the payload list, adding up each protocol's extraLength.
        payloadProtocols?.forEach { total+=it.extraLength }
        return total
    }

    fun nextPendingProtocol(): AbstractProtocol? {
        sysDataProtocols?.forEach { if (!it.isDone && it.isEnabled) {
            fromSysData = false
            return it
        } }
        payloadProtocols?.forEach { if (!it.isDone && it.isEnabled)  {
            fromSysData = true
            return it
        } }
        return null
    }

    fun release(){
        refCount--
    }

    var block: BlockList.Block? = null

    companion object {
        /**
         * Fixed priorities just above Int.MIN_VALUE, kept apart from the priorities TaskFactory
         * builds from 0. handleCommandEvent checks for the read priority.
         */
        private const val PRIORITY_READ = Int.MIN_VALUE + 11
        private const val PRIORITY_WRITE = Int.MIN_VALUE +20
        private const val PRIORITY_PRELOAD = Int.MIN_VALUE +30
        private const val PRIORITY_SYSTEM = Int.MIN_VALUE +40

        fun getPriorityRead():Int =
            PRIORITY_READ

        fun getPriorityWrite():Int =
            PRIORITY_WRITE

        fun getPrioritySystem():Int =
            PRIORITY_SYSTEM

        fun getPriorityPreload():Int =
            PRIORITY_PRELOAD
    }

}
