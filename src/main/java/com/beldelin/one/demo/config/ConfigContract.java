/*
 * Declares the presenter and view contract for writing a configuration to a label. The view
 * supplies the current ThSetting and reports query results and each write stage. The presenter
 * takes a Label and either checks it before overwriting or configures it directly. The BLE
 * sub-interfaces add connecting and disconnecting to the presenter, and connection-state callbacks
 * to the view, so a BLE screen implements BleConfigView and pairs with a BlePresenter.
 */
package com.beldelin.one.demo.config;

import com.beldelin.one.demo.main.BasePresenter;
import com.beldelin.one.demo.main.BaseView;
import com.quadaria.label.driver.label.Label;
import com.quadaria.label.driver.label.LabelSettingWriteEvent;
import com.quadaria.label.driver.label.LabelStatusEvent;
import com.quadaria.label.driver.label.adapter.AdapterEvent;

public interface ConfigContract {

    /**
     * takeView and dropView, which FragmentConfigBle calls on its presenter, come from
     * BasePresenter and are not declared here.
     */
    interface Presenter extends BasePresenter<View> {
        void configCheckCover(Label label);
        /**
         * Configures the label without the overwrite question; FragmentConfigBle calls this
         * straight from initCoverDialog.
         */
        void configForce(Label label);
    }

    /**
     * 显示数据
     */
    interface View extends BaseView<Presenter> {

        /**
         * 标签数据异常
         */
        public void showLabelResolveException();

        /**
         * 获取到新的标签数据，询问是否需要覆盖
         *
         * @param newLabel 新标签数据
         */
        public void initCoverDialog(Label newLabel);

        /**
         * 显示覆盖Dialog
         */
        public void showCoverDialog();

        /**
         * 当前查询结果
         */
        public void showConfigResult(LabelStatusEvent event);

        /**
         * 当前写入标签开始
         */
        public void showWriteStart(LabelSettingWriteEvent event);

        /**
         * 当前写入标签进度更新
         */
        public void showWriteProgress(LabelSettingWriteEvent event);

        /**
         * 当前写入失败
         */
        public void showWriteFailed(LabelSettingWriteEvent event);

        /**
         * 当前标签写入暂停
         */
        public void showWritePause(LabelSettingWriteEvent event);

        /**
         * 当前标签写入恢复
         */
        public void showWriteResume(LabelSettingWriteEvent event);

        /**
         * 当前标签写入完成
         */
        public void showWriteFinish(LabelSettingWriteEvent event);

        //获取当前配置信息
        public ThSetting getCurThSetting();

        //参数配置是否正在进行
        public Boolean isParaSetup();
    }

    interface BlePresenter extends Presenter {
        /**
         * Connecting needs both a MAC address and an id.
         */
        public void connect(String macAddress,String id);
        public void disconnect();
    }

    /**
     * Adds the connection lifecycle on top of View, so one fragment can show both BLE connection
     * state and label write results.
     */
    interface BleConfigView extends View{
        public void showConnectStart(String deviceName);
        public void showConnected(AdapterEvent event);
        public void showDisconnect(AdapterEvent event);
        public void showException(AdapterEvent event);
    }

}
