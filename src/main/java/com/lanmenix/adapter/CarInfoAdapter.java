/*
 * Builds read-only rows for a list of car records, each a map of strings keyed CarCode, AccName,
 * Remark, AdmitFlag and ExpiryDate. getView reuses a row's CarInfoViewHolder through the view tag
 * and fills the code, owner and remark texts. It then compares ExpiryDate with the current clock
 * to get an expiry state, and that state, with AdmitFlag and Remark, picks the row's icon and its
 * admission text. Every row reports itself disabled, so list views treat none as clickable.
 */
package com.lanmenix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanmenix.zytk40.jiugang.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class CarInfoAdapter extends SimpleAdapter {

    /**
     * The same list given to the superclass; getView reads rows from it by position, so it must
     * hold an entry for every position the list asks for.
     */
    private ArrayList<HashMap<String,String>> items;
    private Context context;

    public CarInfoAdapter(Context context, ArrayList<HashMap<String,String>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context=context;
        this.items=data;
    }

    /**
     * Together with isEnabled, this tells the list that no row can be clicked or selected.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Read before any view work, so a position past the end of the list throws here.
        HashMap<String,String> item = items.get(position);

        CarInfoViewHolder holder = null;

        // Only a new row is inflated and has its six views looked up; a recycled convertView
        // carries its holder in the tag set below, so those lookups are skipped.
        if (convertView==null){
            holder = new CarInfoViewHolder();

            // With a null root, the layout params on the layout's root element are not applied.
            convertView= LayoutInflater.from(context).inflate(R.layout.item_car_info,null);

            holder.carNumView = (TextView) convertView.findViewById(R.id.item_tv_car_num);
            holder.ownerNameView = (TextView) convertView.findViewById(R.id.item_tv_owner_name);
            holder.authView = (TextView) convertView.findViewById(R.id.item_tv_auth);
            holder.carImageView = (ImageView) convertView.findViewById(R.id.item_tv_car);
            holder.authDoorView = (TextView) convertView.findViewById(R.id.item_tv_auth_door);
            holder.lostDateView = (TextView) convertView.findViewById(R.id.item_tv_lost_data);

            convertView.setTag(holder);
        }else{
            holder = (CarInfoViewHolder)convertView.getTag();
        }

        String carCode = item.get("CarCode");
        String accName = item.get("AccName");
        String remark = item.get("Remark");
        String admitFlag = item.get("AdmitFlag");
        String expiryDate = item.get("ExpiryDate");

        holder.carNumView.setText(carCode);
        holder.ownerNameView.setText(accName);
        holder.authDoorView.setText(remark);

        boolean isExpire=false;
        String expirStr ="";
        // Without an ExpiryDate, the expiry text stays empty and the row counts as not expired.
        if (expiryDate!=null){
            // ExpiryDate strings must follow this pattern to parse; one that doesn't counts as not
            // expired.
            SimpleDateFormat format=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA);
            Date nowDate =new Date(System.currentTimeMillis());
            Date expDateDate=null;
            try {
                expDateDate=format.parse(expiryDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // A failed parse leaves expDateDate null, so the row counts as not expired; a parsed
            // date earlier than now makes isExpire true.
            isExpire = expDateDate != null && nowDate.after(expDateDate);

            if (isExpire){
                expirStr="已过期";
            }else{
                // Unexpired rows show the raw ExpiryDate string after the prefix, not a
                // reformatted date.
                expirStr="有效期："+expiryDate;
            }
        }

        holder.lostDateView.setText(expirStr);

        // The forbidden icon shows for an empty Remark, an AdmitFlag of "0" or missing, or a past
        // date; a null Remark alone does not trigger it. For example, AdmitFlag "1", Remark "gate
        // A" and no expiry give the allowed icon.
        if ("".equals(remark)||"0".equals(admitFlag)||admitFlag==null||isExpire){
            holder.carImageView.setImageResource(R.drawable.car_forbideen);
        }else {
            holder.carImageView.setImageResource(R.drawable.car_allowed);
        }

        // The text follows different rules from the icon: only AdmitFlag "1" with no expiry shows
        // the admitted text, a null AdmitFlag gets its own text, and any other value, including
        // "1" once expired, shows the barred text.
        if ("1".equals(admitFlag)&&!isExpire){
            holder.authView.setText("准入");
        }else if (admitFlag == null) {
            holder.authView.setText("未绑定车辆信息");
        }else{
            holder.authView.setText("禁入");
        }


        return convertView;
    }

    /**
     * Holds the six views found in a newly inflated row and is stored as that row's tag.
     */
    class CarInfoViewHolder {
        TextView carNumView;
        TextView ownerNameView;
        TextView authView;
        ImageView carImageView;
        TextView authDoorView;
        TextView lostDateView;
    }
}
