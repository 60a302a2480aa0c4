package com.quadaria.label.driver.label

import android.content.Context

/**
 * 标签管理器
 *
 */
interface LabelManager {
    /**
     * 返回包含在此管理器中的标签
     *
     * @return the labels
     */
    fun getLabel(cid: LabelIdentifier): Label?

    /**
     * 返回包含在此管理器中的标签（回调处理）
     */
    fun getLabel(cid: LabelIdentifier, loadLabelCallback: LoadLabelCallback)


    /**
     * 得到相同ID的标签
     *
     * @param id
     * @return 可能为空
     */
    fun getLabel(id: String): Label?

    /**
     * 得到相同ID的标签（回调）
     *
     * @param id
     */
    fun getLabel(id: String, loadLabelCallback: LoadLabelCallback)

    /**
     * 移除标签（设备解离时）
     * @param labelId
     */
    fun removeLabel(labelId: String)

    /**
     * 获取标签的详细信息
     * 克隆到UI层
     *
     * @return
     */
    val labelList: List<Label>

    /**
     * 获取标签的详细信息
     */
    fun getLabelList(loadLabelsCallback: LoadLabelsCallback)

    /**
     * 添加新标签
     *
     * @param label Must be not NULL or exception will be thrown.
     */
    fun addLabel(label: Label)

    /**
     * 清理缓存标签。防止测试标签
     * 假标签 / 脏标签
     */
    fun clearCache()

    /**
     * 设置缓存标签最大容量。
     * @param maxCacheSize
     */
    fun setCacheSize(maxCacheSize: Int)

    /**
     * 标签缓存数量
     */
    val labelCount: Int

    /**
     * 设置数据的初始化Context上下文的方法。（临时方式）
     * @param context
     */
    fun initContext(context: Context)

    /**
     * 标签加载回调
     */
    interface LoadLabelCallback {
        /**
         * 标签加载完成
         */
        fun onLabelLoaded(label: Label)

        /**
         * 标签没有加载到
         */
        fun onDataNotAvailable()
    }

    /**
     * 标签列表加载回调
     */
    interface LoadLabelsCallback {
        /**
         * 标签加载完成
         */
        fun onLoadLabels(labels: List<Label>)

        /**
         * 标签没有加载到
         */
        fun onDataNotAvailable()
    }
}
