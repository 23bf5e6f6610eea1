/*
 * Shows a tree of vehicle groups as a flat ListView with one row per node, indented by its depth
 * and labelled with its group name and vehicle count. Each row's holder and position are stored as
 * view tags, so one shared NodeOnClickListener can find the node behind any click. Clicking the
 * icon area passes the node and the adapter's list to TreeUtils.filterNodeList. Clicking the label
 * does the same, then clears selection across the whole tree in
 * EmuVehCloudService.vehicleTreeDataList, selects the node, reports it to the static
 * ClickGroupListener and asks the monitor service for that group's vehicles.
 */
package com.aldetia.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galravio.bean.Node;
import com.galravio.cloud_tsxcl.R;
import com.galravio.util.ToastUtil;
import com.galravio.util.TreeUtils;
import com.aldetia.company.main.CloudMonitorActivity;
import com.aldetia.company.main.monitor.CloudSelectVehicleActivity;
import com.aldetia.company.service.EmuVehCloudService;

import java.util.List;

/**
 * 适配器
 */

public class TreeAdapter extends BaseAdapter {

	/**
	 * The caller's list itself is kept, not a copy, and it is read on every getCount and getItem
	 * call, so changes to it show after notifyDataSetChanged.
	 */
	private List<Node> mDataList;
	/**
	 * Static, so one listener is shared by every TreeAdapter instance, and each
	 * setOnClickGroupListener call replaces it for all of them.
	 */
	private static ClickGroupListener clickGroup;
	private Context context;

	NodeOnClickListener mNodeOnClickListener;

	public TreeAdapter() {
		super();
	}

	public TreeAdapter(Context context, List<Node> objects) {
		this.context = context;
		this.mDataList = objects;
		// This one listener instance serves the icon area and the label of every row.
		this.mNodeOnClickListener = new NodeOnClickListener();
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Node getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_select_vehicle,
					null);
			holder.allLineLayout = (LinearLayout) convertView
					.findViewById(R.id.item_select_vehicle_ll);
			holder.iconLayout = (LinearLayout) convertView
					.findViewById(R.id.item_select_vehicle_icon_ll);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.item_select_vehicle_icon_iv);
			holder.label = (TextView) convertView
					.findViewById(R.id.item_select_vehicle_label_tv);

			convertView.setTag(holder);

			holder.iconLayout.setOnClickListener(mNodeOnClickListener);
			holder.label.setOnClickListener(mNodeOnClickListener);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Left padding is 35 px per depth level plus 10, so a node at depth 2 is indented 80 px.
		Node node = getItem(position);

		/**
		 * 设置缩进
		 */
		convertView.setPadding(35 * node.getDeepLevel() + 10, 10, 10, 10);
		// Leaf rows hide the icon with INVISIBLE rather than GONE, so the label keeps the same x
		// position as rows with an arrow; leaves show getSubVehicleCount while parent rows show
		// getVehicleCount.
		if (node.getChildCount() == 0) {// 如果节点下不包含子节点
			holder.icon.setVisibility(View.INVISIBLE);
			holder.label.setText(node.getGroupName() + "（"
					+ node.getSubVehicleCount() + "台）");
		} else {
			holder.icon.setVisibility(View.VISIBLE);
			holder.label.setText(node.getGroupName() + "（共:"
					+ node.getVehicleCount() + "台）");
			// 如果该节点已经被展开
			if (node.isExpand()) {
				holder.icon.setImageResource(R.drawable.expand);
			} else {
				holder.icon.setImageResource(R.drawable.unexpand);
			}
		}
		// Colours are reset to the unselected style on every bind because a recycled row may still
		// carry the highlight of a selected node it showed before.
		holder.allLineLayout.setBackgroundColor(context.getResources().getColor(
				R.color.white));
		holder.label.setTextColor(context.getResources()
				.getColor(R.color.text));
		if (node.isSelected()) {
			holder.allLineLayout.setBackgroundColor(context.getResources()
					.getColor(R.color.thememain));
			holder.label.setTextColor(context.getResources().getColor(
					R.color.white));
		}
		// Only the label carries the position, so a click on the icon area reaches the position
		// through holder.label.
		holder.iconLayout.setTag(R.id.tag_first, holder);
		holder.label.setTag(R.id.tag_first, holder);
		holder.label.setTag(R.id.tag_second, position);
		return convertView;

	}

	class NodeOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder) v.getTag(R.id.tag_first);
			// The tag is rewritten on each bind, so a recycled row resolves to the node it
			// currently shows.
			int position = (int) holder.label.getTag(R.id.tag_second);
			final Node node = getItem(position);
			switch (v.getId()) {
			case R.id.item_select_vehicle_icon_ll:
				try {
					TreeUtils.filterNodeList(mDataList, node);
				} catch (Exception e) {
				}
				break;
			case R.id.item_select_vehicle_label_tv:
				// performClick runs this same listener for the icon area first, so selecting a
				// group also toggles its expansion and refreshes the list before the selection is
				// applied.
				holder.iconLayout.performClick();
				CloudMonitorActivity.isClickSearchGroup = false;
				/**
				 * 清除所有节点勾选,然后更新当前节点的勾选状态，再刷新ListView
				 */
				setAllNodeUnselected(EmuVehCloudService.vehicleTreeDataList);
				// Selection has just been cleared over the full tree held by EmuVehCloudService,
				// child lists included, so only this node ends up marked.
				node.setSelected(true);
				clickGroup.onClick(node.getGroupName(),
						node.getSubVehicleCount());
				// A group with no vehicles only gets a toast; otherwise a listener is registered
				// on the service with the group ID as a string.
				if (node.getSubVehicleCount() == 0) {
					ToastUtil.showShort("该车组没有车辆数据");
				} else {
					CloudMonitorActivity.evCloudService
							.setVehListener(

									new CloudSelectVehicleActivity()
											.getVehCloudResult(), String
											.valueOf(node.getGroupID()));

				}
				break;
			default:
				break;
			}
			// Runs after either branch so arrows, indentation and highlight match the changed
			// nodes.
			notifyDataSetChanged();

		}
	}

	/**
	 * 清除所有节点勾选
	 * 
	 * @param nodeList
	 */
	public static void setAllNodeUnselected(List<Node> nodeList) {

		// Depth-first over each node and its children; an empty list returns at once and a null
		// child list ends that branch.
		for (int i = 0; i < nodeList.size(); i++) {
			Node tempNode = nodeList.get(i);
			tempNode.setSelected(false);
			List<Node> subList = tempNode.getChildList();// 子集
			if (subList != null) {
				setAllNodeUnselected(subList);
			}
		}

	}

	public static class ViewHolder {
		private LinearLayout allLineLayout;
		private LinearLayout iconLayout;
		private ImageView icon;
		private TextView label;
	}

	/**
	 * Must be called before any label is clicked, because onClick calls the listener without a
	 * null check.
	 */
	public void setOnClickGroupListener(ClickGroupListener clickGroup) {
		TreeAdapter.clickGroup = clickGroup;
	}

	public interface ClickGroupListener {
		void onClick(String groupName, int vehicleCount);
	}
}
