/*
 * Feeds a RecyclerView with one row per scanned label, matched by labelId. Callers push items
 * through add, display, merge and clear, and each of them updates bleScanItems and then redraws
 * the whole list with notifyDataSetChanged. Binding goes through ViewHolder.setView, which picks
 * the model title, battery text, humidity section, temperature colour and status string from the
 * ScanItem's flags. A tap on a row or on its scan button writes a "type" value to MainActivity's
 * shared preferences and then hands the item to the OnScanItemClickListener given at construction.
 */
package com.beldelin.one.demo.connect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.beldelin.one.App;
import com.beldelin.one.R;
import com.beldelin.one.demo.MainActivity;
import com.beldelin.one.demo.utils.Lg;
import com.beldelin.one.utils.StringUtil;
import com.quadaria.temp.ble.driver.demo.utils.LabelPowerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class ScanListAdapter extends RecyclerView.Adapter<ScanListAdapter.ViewHolder> {

    //数据列表
    private ArrayList<ScanItem> bleScanItems = new ArrayList<>();
    //回调接口
    private OnScanItemClickListener scanItemClickListener;

    /**
     * The listener is stored as given and is called on every row or scan-button tap that resolves
     * to a valid position.
     */
    ScanListAdapter(OnScanItemClickListener onScanItemClickListener) {
        scanItemClickListener = onScanItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_ble_scan_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // Click listeners are set again on every bind, so a recycled view never keeps a handler
        // pointing at its old item.
        holder.setView(bleScanItems.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A row tap stores type 0, and commit writes synchronously, so the preference is
                // saved before the listener runs.
                MainActivity.sharedit.putString("type", "0");
                MainActivity.sharedit.commit();
                // The live adapter position is read at click time rather than the bound position,
                // because the list may have changed since binding; it is -1 when the holder is no
                // longer bound, hence the range check.
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition < 0 || adapterPosition >= bleScanItems.size()) {
                    return;
                }
                Log.i("text8888", "test88881:" + bleScanItems.get(adapterPosition).isTempOnlyLabel);
                scanItemClickListener.onBleScanItemClick(bleScanItems.get(adapterPosition));
            }
        });
        holder.scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan button stores type 1 instead, then follows the same guarded path as the
                // row tap.
                MainActivity.sharedit.putString("type", "1");
                MainActivity.sharedit.commit();
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition < 0 || adapterPosition >= bleScanItems.size()) {
                    return;
                }
                Log.i("text8888", "test88882:" + bleScanItems.get(adapterPosition).isTempOnlyLabel);
                scanItemClickListener.onBleScanItemClick(bleScanItems.get(adapterPosition));
            }
        });

    }

    @Override
    public int getItemCount() {
        return bleScanItems.size();
    }

    /**
     * Looks up the row's views once per inflated layout so that setView does no lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvBleSSID;

        private final TextView tvLabelId;

        private final ImageView ivPower;

        private final ImageView ivTempMark;
        private final TextView num;
        private final TextView num1;
        private final TextView scan;
        private final LinearLayout linear1;
        /**
         * Shown only for the humidity variants, whose humidity text goes into num1.
         */
        private final LinearLayout linear2;
        private final TextView status;
        private final TextView dianliang;


        public ViewHolder(View view) {
            super(view);
            linear1 =  view.findViewById(R.id.linear1);
            linear2 =  view.findViewById(R.id.linear2);
            tvBleSSID = (TextView) view.findViewById(R.id.tvBleSSID);
            tvLabelId = (TextView) view.findViewById(R.id.tvBleId);
            ivPower = (ImageView) view.findViewById(R.id.ivPower);
            ivTempMark = (ImageView) view.findViewById(R.id.ivTempMark);
            num =  view.findViewById(R.id.num);
            num1 =  view.findViewById(R.id.num1);
            status =  view.findViewById(R.id.status);
            scan =  view.findViewById(R.id.scan);
            dianliang =  view.findViewById(R.id.dianliang);

        }

        @SuppressLint("SetTextI18n")
        public void setView(ScanItem scanItem) {
            Context context = tvBleSSID.getContext();
            String ssid = scanItem.nickname;
            String labelId = scanItem.labelId;

            // The title, battery text and humidity section come from two flags. LCD and temp-only
            // gives B5, LCD with humidity gives B6, non-LCD and temp-only gives B3, and non-LCD
            // with humidity gives B4. Temp-only rows use StringUtil.percent, and humidity rows use
            // percent4.
            if (scanItem.isLcdDevice) {

                if (scanItem.isTempOnlyLabel) {
                    linear2.setVisibility(View.GONE);
                    tvBleSSID.setText("B5 Logger");
                    dianliang.setText(App.getmContext().getResources().getString(R.string.dianliang)+ StringUtil.percent(scanItem.power));

                } else {
                    linear2.setVisibility(View.VISIBLE);
                    tvBleSSID.setText("B6 Temperature Logger");
                    num1.setText(scanItem.hum + "%");
                    dianliang.setText(App.getmContext().getResources().getString(R.string.dianliang)+ StringUtil.percent4(scanItem.power));
                }
            } else {
                // These three settings are overwritten by whichever inner branch runs below.
                linear2.setVisibility(View.GONE);
                tvBleSSID.setText("B3 Logger");
                dianliang.setText(App.getmContext().getResources().getString(R.string.dianliang) + StringUtil.percent(scanItem.power));
                if (scanItem.isTempOnlyLabel) {
                    linear2.setVisibility(View.GONE);
                    tvBleSSID.setText("B3 Logger");
                    dianliang.setText(App.getmContext().getResources().getString(R.string.dianliang) + StringUtil.percent(scanItem.power));

                } else {
                    linear2.setVisibility(View.VISIBLE);
                    tvBleSSID.setText("B4 Temperature Logger");
                    num1.setText(scanItem.hum + "%");
                    dianliang.setText(App.getmContext().getResources().getString(R.string.dianliang) + StringUtil.percent4(scanItem.power));
                }
            }
            //根据labelId前缀区分设备型号
            if (!TextUtils.isEmpty(labelId)) {
                if (labelId.startsWith("BC")) {
                    tvBleSSID.setText("B3 Logger");
                }
                if (labelId.startsWith("BE")) {
                    tvBleSSID.setText("B5 Logger");
                }
            }
            tvLabelId.setText(labelId);
            if (scanItem.isRecording) {
                status.setText(App.getmContext().getResources().getString(R.string.ble_state_recording));
                num.setText(scanItem.temp + "°C");
                // With min_temp 2 and max_temp 8, a reading of 8.0 turns red and 7.9 stays dark
                // grey. If both bounds are left at 0, every reading meets one side and is flagged.
                if (scanItem.temp >= scanItem.max_temp||scanItem.temp <= scanItem.min_temp) {
                    num.setTextColor(Color.parseColor("#FF0000"));
                    ivTempMark.setBackground(App.getmContext().getResources().getDrawable(R.drawable.temp_abnormal));
                }else{
                    num.setTextColor(Color.parseColor("#333333"));
                    ivTempMark.setBackground(App.getmContext().getResources().getDrawable(R.drawable.temp_normal));
                }
            } else {
                // When the label is not recording, the temperature is always drawn in the normal
                // style.
                num.setText( scanItem.temp + "°C" );
                num.setTextColor(Color.parseColor("#333333"));
                ivTempMark.setBackground(App.getmContext().getResources().getDrawable(R.drawable.temp_normal));
                // The status byte picks the text: 0x33, 0xCC (cast, because byte is signed) or any
                // other value.
                if (scanItem.status == 0x33) {
                    status.setText(App.getmContext().getResources().getString(R.string.ble_state_recording1));
                } else if (scanItem.status == (byte) 0xCC) {
                    status.setText(App.getmContext().getResources().getString(R.string.ble_state_record_stop));
                } else {
                    status.setText(App.getmContext().getResources().getString(R.string.ble_state_recording2));
                }
            }

            // LabelPowerUtil chooses the battery icon from the same power value that feeds the
            // battery text.
            int labelPowerResource = LabelPowerUtil.INSTANCE.getLabelPowerResource(scanItem.power);
            ivPower.setBackgroundResource(labelPowerResource);
        }

        @Override
        public String toString() {
            // Adds the displayed label id to the default string for log output.
            return super.toString() + " '" + tvLabelId.getText() + "'";
        }
    }


    /**
     * Appends without checking labelId, so calling this directly can list the same label twice;
     * display avoids that.
     */
    public void add(ScanItem ScanItem) {

        bleScanItems.add(ScanItem);
        notifyDataSetChanged();
    }

    /**
     * Replaces the first row whose labelId equals the new item's, where TextUtils.equals treats
     * two nulls as equal, and stops there; with no match the item is appended. For example, rows
     * A,B plus an update for B give A,B' in place, and an update for C gives A,B,C.
     */
    public void display(ScanItem scanItem) {
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            if (TextUtils.equals(bleScanItems.get(i).labelId, scanItem.labelId)) {
                bleScanItems.set(i, scanItem);
                notifyDataSetChanged();
                return;
            }
        }
        add(scanItem);
    }

    /**
     * Keeps only the rows whose labelId appears in the given list and removes the rest through the
     * iterator, which avoids a ConcurrentModificationException. Labels that are in the list but
     * not in the adapter are not added. The cost is the number of rows times the list size.
     */
    public void merge(List<BleScanItem> list) {
        ListIterator<ScanItem> iterator = bleScanItems.listIterator();
        while (iterator.hasNext()) {
            ScanItem scanItem = iterator.next();
            String labelId = scanItem.labelId;
            boolean contain = false;
            for (BleScanItem bean : list) {
                if (bean.labelId.equals(labelId)) {
                    contain = true;
                    break;
                }
            }
            if (!contain) {
                iterator.remove();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Empties the list and redraws, so later add or display calls start a fresh order.
     */
    void clear() {
        Lg.d("ScanListAdapter clear");
        bleScanItems.clear();
        notifyDataSetChanged();
    }
}
