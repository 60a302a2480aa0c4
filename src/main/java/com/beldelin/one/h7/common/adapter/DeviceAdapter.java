/*
 * Binds a list of device records to rows of a list view, one inflated item layout per row, with
 * views cached in a ViewHolder kept in the row's tag. getView takes one of two paths. Records that
 * are BleDevice instances read live values from the BLE object and its configBean. Any other
 * ResultGetDevice reads string readings from the server record and parses them. Both paths fill
 * the same widgets: temperature, humidity or a second probe, threshold colours and icons, battery
 * level, work status and last update time. The list reference is shared with the caller, who can
 * swap it through setmDevices.
 */
package com.beldelin.one.h7.common.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.beldelin.one.App;
import com.beldelin.one.R;
import com.beldelin.one.h7.ble.bean.BleDevice;
import com.beldelin.one.h7.devices.bean.ResultGetDevice;
import com.beldelin.one.h7.utils.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class DeviceAdapter extends BaseAdapter {
    /**
     * Used both to inflate rows and to resolve localized strings such as the device full name and
     * work status.
     */
    private Activity mContext;
    /**
     * Backing list held by reference, not copied, so changes the caller makes to it show after the
     * next refresh of the list view.
     */
    private List<ResultGetDevice> mDevices;

    /**
     * Replaces only the reference; BaseAdapter redraws its list view only after
     * notifyDataSetChanged, so the caller must call that after swapping lists.
     */
    public void setmDevices(List<ResultGetDevice> mDevices) {
        this.mDevices = mDevices;
    }

    /**
     * The list must be non-null, because getCount and getItem dereference it without a check.
     */
    public DeviceAdapter(Activity context, List<ResultGetDevice> devices) {
        mContext = context;
        mDevices = devices;
    }


    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids are not stable when items are inserted, removed or
        // reordered.
        return position;
    }


    /**
     * Builds or reuses a row view and writes every reading of the record at this position into it;
     * the returned view is what the list shows.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A new row is inflated only when the list has no recycled view to offer; the child
        // lookups below then run once per inflated row instead of once per bind.
        if (null == convertView) {
            convertView = View.inflate(mContext, R.layout.item_devices_list, null);
            holder = new ViewHolder(convertView);
            holder.tvDeviceId = (TextView) convertView.findViewById(R.id.tv_device_id);
            holder.tvDeviceName = (TextView) convertView.findViewById(R.id.tv_device_name);
            holder.tvDeviceRefressDate = (TextView) convertView.findViewById(R.id.tv_device_refress_date);
            holder.tvDeviceState = (TextView) convertView.findViewById(R.id.tv_device_state);
            holder.tvTemperature = (TextView) convertView.findViewById(R.id.tv_temperature);
            holder.tvTemperatureScope = (TextView) convertView.findViewById(R.id.tv_temperature_scope);
            holder.tvHumidity = (TextView) convertView.findViewById(R.id.tv_humidity);
            holder.tvHumidityScope = (TextView) convertView.findViewById(R.id.tv_humidity_scope);
            holder.imBattery = (ImageView) convertView.findViewById(R.id.im_battery);
            holder.imTemperature = (ImageView) convertView.findViewById(R.id.im_temperature);
            holder.imHumidity = (ImageView) convertView.findViewById(R.id.im_humidity);
            holder.ivTempMark = (ImageView) convertView.findViewById(R.id.ivTempMark);
            holder.rlContent = (RelativeLayout) convertView.findViewById(R.id.rl_content);
            holder.pbLoading = (ProgressBar) convertView.findViewById(R.id.pb_device_search);
            holder.llTemperature = (LinearLayout) convertView.findViewById(R.id.ll_temperature);
            holder.llHumidity = (LinearLayout) convertView.findViewById(R.id.ll_humidity);
            holder.linear1  = (LinearLayout) convertView.findViewById(R.id.linear1);
            holder.linear2  = (LinearLayout) convertView.findViewById(R.id.linear2);
            holder.ivHumMark = (ImageView) convertView.findViewById(R.id.ivHumMark);
            holder.num = convertView.findViewById(R.id.num);
            holder.num1 = convertView.findViewById(R.id.num1);
            holder.tvBleId = (TextView) convertView.findViewById(R.id.tvBleId);
            holder.status = (TextView) convertView.findViewById(R.id.status);
            holder.tvBleSSID = (TextView) convertView.findViewById(R.id.tvBleSSID);
            holder.dianliang = convertView.findViewById(R.id.dianliang);
            // Storing the holder in the tag lets the else branch recover the cached child views
            // from a recycled row.
            convertView.setTag(holder);
        } else {
            // A recycled row still shows the previous record's values, so each field the branches
            // below do not write keeps its old content.
            holder = (ViewHolder) convertView.getTag();
        }

        ResultGetDevice device = mDevices.get(position);
        // The device number goes into two separate text views, tvDeviceId and tvBleId.
        holder.tvDeviceId.setText(device.getDeviceNumber());
        holder.tvBleId.setText(device.getDeviceNumber());
        // Resets battery visibility on every bind; both branches then choose only the image.
        holder.imBattery.setVisibility(View.VISIBLE);

        // BLE records carry numeric readings and their own config, so this path compares numbers
        // directly with no string parsing.
        if (device instanceof BleDevice) {
            BleDevice bleDevice = (BleDevice) device;
            // A BLE record with neither name nor MAC is treated as a placeholder: the content
            // block is hidden and only the progress bar can show, driven by isShowPb.
            if (bleDevice.getName() == null && bleDevice.getMac() == null) {

                holder.rlContent.setVisibility(View.INVISIBLE);
                if (bleDevice.isShowPb) {
                    holder.pbLoading.setVisibility(View.VISIBLE);
                } else {
                    holder.pbLoading.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.rlContent.setVisibility(View.VISIBLE);
                holder.pbLoading.setVisibility(View.INVISIBLE);//正常显示

                holder.tvDeviceName.setText(bleDevice.getFullName(mContext));
                Log.i("hum111", "login1112:"+bleDevice.toString());
                // Without humidity, the humidity block stays in place as INVISIBLE, but linear2 is
                // removed with GONE and the logger label switches to the B1 variant.
                if (!bleDevice.isHumDevice()) {
                    holder.llHumidity.setVisibility(View.INVISIBLE);
                    holder.linear2.setVisibility(View.GONE);
                    holder.tvBleSSID.setText("B1 Temperature Logger");
                } else {
                    holder.linear2.setVisibility(View.VISIBLE);
                    holder.llHumidity.setVisibility(View.VISIBLE);
                    holder.tvHumidity.setText(AppUtils.getFloatStr(bleDevice.getHum())+"%");
                    holder.tvBleSSID.setText("B2 Temperature Logger");

                    holder.num1.setText(AppUtils.getFloatStr(bleDevice.getHum())+"%");
                    // Limits are inclusive, so a reading equal to a bound counts as abnormal: with
                    // humMin 30 and humMax 70, a reading of 70 turns red and gets the shidu1 mark,
                    // while 69.9 stays normal.
                    if (bleDevice.getHum() >= bleDevice.configBean.getHumMax() || bleDevice.getHum() <= bleDevice.configBean.getHumMin()){
                        holder.num1.setTextColor(Color.parseColor("#FF0000"));
                        holder.ivHumMark.setBackground(App.getmContext().getResources().getDrawable(R.drawable.shidu1));

                    }else {
                        holder.num1.setTextColor(Color.parseColor("#333333"));
                        holder.ivHumMark.setBackground(App.getmContext().getResources().getDrawable(R.drawable.shidu));

                    }

                    // The range text uses the raw config values, not the AppUtils float formatting
                    // applied to the reading above.
                    holder.tvHumidityScope.setText(bleDevice.configBean.getHumMin()+"%~"+bleDevice.configBean.getHumMax()+"%");

                    // The icon follows the device's own warning status, which is separate from the
                    // colour test above; both can disagree.
                    if (bleDevice.getHumWarnStatus() > 0) {
                        holder.imHumidity.setImageResource(R.drawable.humidity_warn);
                    } else {
                        holder.imHumidity.setImageResource(R.drawable.humidity);
                    }
                }
                // Current, max and min are all formatted through the same AppUtils unit helper so
                // the value and its range read in the same unit.
                String tmpValue = AppUtils.getTemAndUnit(bleDevice.getTem());
                String tmpMaxValue = AppUtils.getTemAndUnit(bleDevice.getTemMax());
                String tmpMinValue = AppUtils.getTemAndUnit(bleDevice.getTemMin());

                holder.llTemperature.setVisibility(View.VISIBLE);
                holder.tvTemperature.setText(tmpValue);

                holder.num.setText(tmpValue);// 列表显示温湿度
                // Same inclusive rule as humidity: with temMin 2 and temMax 8, a reading of 2 or 8
                // is shown red with the abnormal mark, and 5 is shown normal.
                if (bleDevice.getTem() <= bleDevice.getTemMin() || bleDevice.getTem() >= bleDevice.getTemMax()){
                    holder.num.setTextColor(Color.parseColor("#FF0000"));
                    holder.ivTempMark.setBackground(App.getmContext().getResources().getDrawable(R.drawable.temp_abnormal));
                }else {
                    holder.num.setTextColor(Color.parseColor("#333333"));
                    holder.ivTempMark.setBackground(App.getmContext().getResources().getDrawable(R.drawable.temp_normal));

                }

                holder.tvTemperatureScope.setText(tmpMinValue + "~" + tmpMaxValue);
                // The warning icon uses isWarning, not the threshold comparison that sets the text
                // colour.
                if (bleDevice.isWarning()) {
                    holder.imTemperature.setImageResource(R.drawable.temperature_warn);
                } else {
                    holder.imTemperature.setImageResource(R.drawable.temperature);
                }
                // Battery arrives as a byte, so any value from -128 to 127 can reach the ladder
                // below, and a negative value falls into the battery_1 step.
                byte batteryLevel = bleDevice.getBatteryData(); //实际电量显示
                holder.dianliang.setText( App.getmContext().getResources().getString(R.string.dianliang)+batteryLevel + "%");
                // Steps for BLE records are 0, under 25, under 40, under 60, under 80, and the
                // rest: 22 gives battery_1, 25 gives battery_2, 100 gives battery_5.
                if (batteryLevel == 0) {
                    holder.imBattery.setImageResource(R.drawable.battery);
                } else if (batteryLevel < 25) {
                    holder.imBattery.setImageResource(R.drawable.battery_1);
                } else if (batteryLevel < 40) {
                    holder.imBattery.setImageResource(R.drawable.battery_2);
                } else if (batteryLevel < 60) {
                    holder.imBattery.setImageResource(R.drawable.battery_3);
                } else if (batteryLevel < 80) {
                    holder.imBattery.setImageResource(R.drawable.battery_4);
                } else {
                    holder.imBattery.setImageResource(R.drawable.battery_5);
                }

                // The same status string fills both the detail view and the compact status view.
                holder.tvDeviceState.setText( bleDevice.getWorkStatusStr(mContext));

                holder.status.setText(bleDevice.getWorkStatusStr(mContext));

                if (bleDevice.getUpdateTime() != null) {
                    holder.tvDeviceRefressDate.setVisibility(View.VISIBLE);
                    // In a Chinese locale the stored timestamp is shown as is; other locales parse
                    // it and reformat it with the app's local format.
                    if (AppUtils.isChinese()) {
                        holder.tvDeviceRefressDate.setText(bleDevice.getUpdateTime());
                    }else {
                        SimpleDateFormat localFormat = AppUtils.getLocalFormat() ;
                        // The stored string must match this pattern exactly; otherwise parse
                        // throws ParseException.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

                        try {
                            holder.tvDeviceRefressDate.setText( localFormat.format(simpleDateFormat.parse(bleDevice.getUpdateTime())));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    }
                } else {
                    holder.tvDeviceRefressDate.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // Server records hold readings as strings, so every numeric comparison below parses
            // them, and a non-numeric string throws NumberFormatException out of getView.
            holder.tvDeviceName.setText(device.getName());
            //判断第二个探头是否有传有的话就设湿度值
            if (device.getHumidity() != null) {
                float humidity = Float.parseFloat(device.getHumidity().getData());
                float humidityMax = Float.parseFloat(device.getHumidity().getMax());
                float humidityMin = Float.parseFloat(device.getHumidity().getMin());

                // Offline status overrides the warning state: a "1" in isOffline shows the offline
                // icon whatever state holds, and state is checked only otherwise.
                if ("1".equals(device.getHumidity().getIsOffline())) {
                    holder.imHumidity.setImageResource(R.drawable.humidity_offline);
                } else {
                    if ("1".equals(device.getHumidity().getState())) {
                        holder.imHumidity.setImageResource(R.drawable.humidity_warn);
                    } else {
                        holder.imHumidity.setImageResource(R.drawable.humidity);
                    }
                }
                holder.linear2.setVisibility(View.VISIBLE);
                holder.llHumidity.setVisibility(View.VISIBLE);
                holder.tvBleSSID.setText("B2 Temperature Logger");
                holder.tvHumidity.setText(device.getHumidity().getData() + "%");
                holder.num1.setText(device.getHumidity().getData()+"%");
                // Humidity uses the same inclusive bounds as the BLE path, here after parsing
                // data, max and min as doubles.
                if (Double.parseDouble(device.getHumidity().getData()) >= Double.parseDouble(device.getHumidity().getMax()) || Double.parseDouble(device.getHumidity().getData()) <= Double.parseDouble(device.getHumidity().getMin())){
                    holder.num1.setTextColor(Color.parseColor("#FF0000"));
                    holder.ivHumMark.setBackground(App.getmContext().getResources().getDrawable(R.drawable.shidu1));

                }else {
                    holder.num1.setTextColor(Color.parseColor("#333333"));
                    holder.ivHumMark.setBackground(App.getmContext().getResources().getDrawable(R.drawable.shidu));

                }

                holder.tvHumidityScope.setText(device.getHumidity().getMin() + "%~" + device.getHumidity().getMax() + "%");

            }
            else {
                holder.tvBleSSID.setText("B1 Temperature Logger");
                holder.linear2.setVisibility(View.GONE);
                holder.llHumidity.setVisibility(View.INVISIBLE);
            }
            // A null or empty temperature list hides the temperature block but keeps its space in
            // the layout.
            if (device.getTemperature() == null || device.getTemperature().isEmpty()) {

                holder.llTemperature.setVisibility(View.INVISIBLE);

            } else {
                // Only the first entry drives the main temperature slot; a second entry, if any,
                // is handled below.
                ResultGetDevice.RsBean tem = device.getTemperature().get(0);

                if ("1".equals(tem.getIsOffline())) {
                    holder.imTemperature.setImageResource(R.drawable.temperature_offline);
                } else {
                    if ("1".equals(tem.getState())) {
                        holder.imTemperature.setImageResource(R.drawable.temperature_warn);
                    } else {
                        holder.imTemperature.setImageResource(R.drawable.temperature);
                    }
                }

                String tmpValue = AppUtils.getTemAndUnit(tem.getData());
                String tmpMaxValue = AppUtils.getTemAndUnit(tem.getMax());
                String tmpMinValue = AppUtils.getTemAndUnit(tem.getMin());

                holder.llTemperature.setVisibility(View.VISIBLE);
                holder.tvTemperature.setText(tmpValue);
                holder.num.setText(tmpValue);

                // Inclusive bounds again, parsed as floats: with min "-20" and max "-5", a reading
                // of "-5" is shown red.
                if (Float.parseFloat(tem.getData()) <= Float.parseFloat(tem.getMin()) || Float.parseFloat(tem.getData()) >= Float.parseFloat(tem.getMax())){
                    holder.num.setTextColor(Color.parseColor("#FF0000"));
                    holder.ivTempMark.setBackground(App.getmContext().getResources().getDrawable(R.drawable.temp_abnormal));
                }else {
                    holder.num.setTextColor(Color.parseColor("#333333"));
                    holder.ivTempMark.setBackground(App.getmContext().getResources().getDrawable(R.drawable.temp_normal));

                }
                holder.tvTemperatureScope.setText(tmpMinValue + "~" + tmpMaxValue);

                // a second temperature probe is shown in the humidity slot
                if (device.getTemperature().size() > 1) {
                    // The humidity icon, text and range are reused for this probe with temperature
                    // icons. linear2 is not touched here, so its visibility comes from the
                    // humidity check above.
                    ResultGetDevice.RsBean humidity = device.getTemperature().get(1);
                    if ("1".equals(humidity.getIsOffline())) {
                        holder.imHumidity.setImageResource(R.drawable.temperature_offline);
                    } else {
                        if ("1".equals(humidity.getState())) {
                            holder.imHumidity.setImageResource(R.drawable.temperature_warn);
                        } else {
                            holder.imHumidity.setImageResource(R.drawable.temperature);
                        }
                    }

                    holder.llHumidity.setVisibility(View.VISIBLE);
                    // The temperature_c string resource formats the raw data string, and the range
                    // is built with a literal ℃ rather than AppUtils unit conversion.
                    holder.tvHumidity.setText(mContext.getString(R.string.temperature_c, humidity.getData()));
                    holder.tvHumidityScope.setText(humidity.getMin() + "℃" + "~" + humidity.getMax()+"℃");
                }
            }

            //电量 离线要有电池图标
            if (device.getIsOffline().equals("0")) {
                // Any isOffline value other than "0" takes the offline icon set below; a null
                // isOffline throws here, unlike the constant-first comparisons above.
                if (device.getBattery() != null) {
                    int battery = Integer.parseInt(device.getBattery().getData());
                    holder.dianliang.setText( App.getmContext().getResources().getString(R.string.dianliang)+ battery + "%");
                    // Server steps start at under 20, not under 25 as in the BLE path: a battery
                    // of 22 gives battery_2 here but battery_1 for a BLE record.
                    if (battery == 0) {
                        holder.imBattery.setImageResource(R.drawable.battery);
                    } else if (battery < 20) {
                        holder.imBattery.setImageResource(R.drawable.battery_1);
                    } else if (battery < 40) {
                        holder.imBattery.setImageResource(R.drawable.battery_2);
                    } else if (battery < 60) {
                        holder.imBattery.setImageResource(R.drawable.battery_3);
                    } else if (battery < 80) {
                        holder.imBattery.setImageResource(R.drawable.battery_4);
                    } else {
                        holder.imBattery.setImageResource(R.drawable.battery_5);
                    }
                } else {
                    holder.imBattery.setImageResource(R.drawable.battery);
                }
            } else {
                // Same level steps as the online case, mapped to the battery_offline icon family
                // so offline devices still show a battery level.
                if (device.getBattery() != null) {
                    int battery = Integer.parseInt(device.getBattery().getData());
                    holder.dianliang.setText( App.getmContext().getResources().getString(R.string.dianliang)+battery + "%");
                    if (battery == 0) {
                        holder.imBattery.setImageResource(R.drawable.battery_offline);
                    } else if (battery < 20) {
                        holder.imBattery.setImageResource(R.drawable.battery_offline_1);
                    } else if (battery < 40) {
                        holder.imBattery.setImageResource(R.drawable.battery_offline_2);
                    } else if (battery < 60) {
                        holder.imBattery.setImageResource(R.drawable.battery_offline_3);
                    } else if (battery < 80) {
                        holder.imBattery.setImageResource(R.drawable.battery_offline_4);
                    } else {
                        holder.imBattery.setImageResource(R.drawable.battery_offline_5);
                    }
                } else {
                    // Without battery data only the offline icon is set; the percentage text is
                    // not written.
                    holder.imBattery.setImageResource(R.drawable.battery_offline);
                }
            }


            holder.tvDeviceState.setText( device.getWorkStatusStr(mContext));

            holder.status.setText(device.getWorkStatusStr(mContext));
            // Unlike the BLE path, the server timestamp is shown as is in every locale.
            if (device.getUpdateTime() != null) {
                holder.tvDeviceRefressDate.setVisibility(View.VISIBLE);
                holder.tvDeviceRefressDate.setText(device.getUpdateTime());
            } else {
                holder.tvDeviceRefressDate.setVisibility(View.INVISIBLE);
            }

        }

        // The returned view is the recycled one when given, now carrying this record's values.
        return convertView;
    }

    /**
     * Holds direct references to the row's child views so rebinding avoids repeated lookups;
     * getView fills every field with findViewById right after construction.
     */
    class ViewHolder {

        TextView tvDeviceId;
        TextView tvDeviceName;
        TextView tvDeviceRefressDate;
        TextView tvDeviceState;
        TextView tvTemperature;
        TextView tvTemperatureScope;
        TextView tvHumidity;
        TextView tvHumidityScope;
        ImageView imBattery;
        ImageView imTemperature;
        ImageView imHumidity;
        ImageView ivTempMark;

        RelativeLayout rlContent;
        ProgressBar pbLoading;
        LinearLayout llTemperature;
        LinearLayout llHumidity;
        LinearLayout linear1;
        LinearLayout linear2;
        ImageView ivHumMark;
        TextView num;
        TextView num1;
        TextView tvBleId;
        TextView status;
        TextView tvBleSSID;
        TextView dianliang;

        /**
         * ButterKnife binding runs first, and the assignments in getView then set each field
         * explicitly.
         */
        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
