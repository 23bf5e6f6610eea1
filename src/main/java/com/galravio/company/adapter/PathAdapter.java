/*
 * Lists recorded trips, each a map with plate, start time, end time and mileage. The delete and
 * play icons of each row report to an optional ListListener. Text sizes are computed once per
 * inflated row from the screen size read in the constructor. Click handlers are rebound on every
 * getView, so they carry the row's current position.
 */
package com.galravio.company.adapter;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravio.cloud_tsxcl.R;
import com.galravio.company.net.ListListener;
import com.galravio.util.CommonUtil;

import java.util.List;
import java.util.Map;

public class PathAdapter extends BaseAdapter {

  /**
   * Action codes passed to the listener's result together with the clicked row position.
   */
  public static final int Type_Delete = 0;
  public static final int Type_Play = 1;

  /**
   * Screen pixels from CommonUtil; only index 1 is read, as the basis for every text size.
   */
  private final int[] displayPx;
  private final String TAG = this.getClass().getSimpleName();
  private final List<Map<String, String>> listNotes;
  private ViewHolder holder;
  private LayoutInflater inflater;
  private ListListener listListener;

  public PathAdapter(final Context context, final List<Map<String, String>> listNotes) {
    this.listNotes = listNotes;
    this.inflater = LayoutInflater.from(context);
    this.displayPx = new CommonUtil().getDisplayPxWithoutStateBar(context);
  }

  @Override
  public int getCount() {
    return this.listNotes.size();
  }

  @Override
  public Object getItem(final int position) {
    return this.listNotes.get(position);
  }

  @Override
  public long getItemId(final int position) {
    return position;
  }

  @Override
  public View getView(final int position, View convertView, final ViewGroup parent) {
    Log.v(this.TAG, "getView", null);
    final Map<String, String> item = this.listNotes.get(position);
    if (convertView == null) {
      this.holder = new ViewHolder();
      convertView = this.inflater.inflate(R.layout.layout_path, parent, false);
      this.holder.tvPlate = (TextView) convertView.findViewById(R.id.layout_path_textview_plate);
      // Sizes use integer division first. With displayPx[1] = 1800, 1800/15 = 120, so the plate
      // gets (int)(120/2.5) = 48 px and the other three lines get 120/3 = 40 px.
      this.holder.tvPlate.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (this.displayPx[1] / 15 / 2.5));
      this.holder.ivDelete = (ImageView) convertView.findViewById(R.id.layout_path_imageview_delete);
      this.holder.tvFrom = (TextView) convertView.findViewById(R.id.layout_path_textview_from);
      this.holder.tvFrom.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.displayPx[1] / 15 / 3);
      this.holder.tvTo = (TextView) convertView.findViewById(R.id.layout_path_textview_to);
      this.holder.tvTo.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.displayPx[1] / 15 / 3);
      this.holder.tvMile = (TextView) convertView.findViewById(R.id.layout_path_textview_mile);
      this.holder.tvMile.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.displayPx[1] / 15 / 3);
      this.holder.ivPlay = (ImageView) convertView.findViewById(R.id.layout_path_imageview_play);
      convertView.setTag(this.holder);
    } else {
      this.holder = (ViewHolder) convertView.getTag();
    }
    this.holder.tvPlate.setText("车牌:" + item.get("plate"));
    // Stored times carry "%20" where a space belongs, and it is turned back into a space before
    // display.
    this.holder.tvFrom.setText("起始时间:" + item.get("from").replaceAll("%20", " "));
    this.holder.tvTo.setText("结束时间:" + item.get("to").replaceAll("%20", " "));
    this.holder.tvMile.setText("行驶里程:" + item.get("mile") + "公里");
    // New listeners replace those of a recycled row, so a click reports this position rather than
    // the row's earlier one. With no listener set, clicks do nothing.
    this.holder.ivDelete.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View v) {
        if (PathAdapter.this.listListener != null) {
          PathAdapter.this.listListener.result(Type_Delete, position);
        }
      }
    });
    this.holder.ivPlay.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View v) {
        if (PathAdapter.this.listListener != null) {
          PathAdapter.this.listListener.result(Type_Play, position);
        }
      }
    });
    return convertView;
  }

  /**
   * Clicks read this field at the moment they happen, so a listener set later also serves rows
   * already on screen.
   */
  public void setListener(final ListListener listListener) {
    this.listListener = listListener;
  }

  final class ViewHolder {
    private TextView tvPlate;
    private ImageView ivDelete;
    private TextView tvFrom;
    private TextView tvTo;
    private TextView tvMile;
    private ImageView ivPlay;
  }

}
