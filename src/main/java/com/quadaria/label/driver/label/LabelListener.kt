package com.quadaria.label.driver.label

/**
 * 标签事件监听
 */
interface LabelListener {
    /**
     * 当标签修改时，通知界面数据更新
     * @param event
     */
    fun onLabelChanged(event: LabelEvent)

    /**
     * 当标签不适用时
     * @param event
     */
    fun onLabelNotApplicable(event: LabelEvent)

    /**
     * 当标签附着时，通知界面进行更新
     * @param event
     */
    fun onLabelAttached(event: LabelEvent)

    /**
     * 当标签解除附着时
     * @param event
     */
    fun onLabelUnattached(event: LabelEvent)

    /**
     * 当标签发生异常
     * @param event
     */
    fun onLabelException(event: LabelEvent)
}
