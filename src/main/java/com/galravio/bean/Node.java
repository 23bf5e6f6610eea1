/*
 * A tree node for vehicle groups that holds a name, two ids, two vehicle counts, expand and
 * selection flags, and a depth. Passing a parent to the constructor appends the new node to that
 * parent's child list, creating the list on first use. It also sets the depth to one more than the
 * parent's. A node built with a null parent keeps depth 0 and becomes a root, so parents must be
 * built before their children.
 */
package com.galravio.bean;

import java.util.ArrayList;
import java.util.List;

public class Node {

	// 父节点
	private Node parentNode;
	// 子节点
	private List<Node> childList;

	private String groupName;
	private int groupID;
	private int fVehGroupID;
	private boolean isExpand;
	private boolean isSelected;
	private int subVehicleCount;
	private int vehicleCount;
	private int deepLevel;

	public boolean isExpand() {
		return this.isExpand;
	}

	public void setExpand(boolean isExpand) {
		this.isExpand = isExpand;
	}

	/**
	 * Returns 0 for a node that no child has registered with yet, since the list is created only
	 * when the first child is constructed.
	 */
	public int getChildCount() {
		return null == this.childList ? 0 : this.childList.size();
	}

	public List<Node> getChildList() {
		return this.childList;
	}

	/**
	 * The depth is copied from the parent once, here, so a later setDeepLevel on the parent does
	 * not reach existing children; e.g. root 0, child 1, grandchild 2.
	 */
	public Node(Node parentNode, String groupName, int groupID, int fVehGroupID,
			int subVehicleCount, int vehicleCount) {
		super();
		this.parentNode = parentNode;
		this.groupName = groupName;
		this.groupID = groupID;
		this.fVehGroupID = fVehGroupID;
		this.subVehicleCount = subVehicleCount;
		this.vehicleCount = vehicleCount;
		if (null != this.parentNode) {
			// Lazy creation keeps leaf nodes without a list, which is why getChildList can return
			// null.
			if (null == this.parentNode.childList)
				this.parentNode.childList = new ArrayList<Node>();
			this.parentNode.childList.add(this);
			this.deepLevel = this.parentNode.deepLevel + 1;
		}
	}

	public int getDeepLevel() {
		return deepLevel;
	}

	public void setDeepLevel(int deepLevel) {
		this.deepLevel = deepLevel;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public int getfVehGroupID() {
		return fVehGroupID;
	}

	public void setfVehGroupID(int fVehGroupID) {
		this.fVehGroupID = fVehGroupID;
	}

	public int getSubVehicleCount() {
		return subVehicleCount;
	}

	public void setSubVehicleCount(int subVehicleCount) {
		this.subVehicleCount = subVehicleCount;
	}

	public int getGroupID() {
		return groupID;
	}

	public void setGroupID(int groupID) {
		this.groupID = groupID;
	}

	public int getVehicleCount() {
		return vehicleCount;
	}

	public void setVehicleCount(int vehicleCount) {
		this.vehicleCount = vehicleCount;
	}

	public Node getParentNode() {
		return parentNode;
	}

	public void setParentNode(Node parentNode) {
		this.parentNode = parentNode;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	/**
	 * Replacing the list does not change the listed nodes' parent references or depths.
	 */
	public void setChildList(List<Node> childList) {
		this.childList = childList;
	}

}
