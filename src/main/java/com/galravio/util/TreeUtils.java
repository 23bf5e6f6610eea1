/*
 * Keeps the flat list of visible tree nodes in step with expand and collapse. Collapsing removes
 * every following node that is deeper than the clicked one; expanding reinserts its children plus
 * any descendants that were already expanded.
 */
package com.galravio.util;

import com.galravio.bean.Node;

import java.util.List;

/**
 * 车组树：展开或收起节点，更新列表中显示的节点
 */
public class TreeUtils {

	/**
	 * 点击组节点：已展开则收起，移除其下显示的所有节点；未展开则展开，在其后插入子节点（及已展开子节点的下级）
	 * 
	 * @param nodeList 显示的节点列表
	 * @param node 点击的节点
	 */
	public static void filterNodeList(List<Node> nodeList, Node node) {
		if (node.getChildCount() == 0) {
			return;
		}
		int position = nodeList.indexOf(node);
		if (node.isExpand()) {
			node.setExpand(false);
			// The deeper nodes that follow it form exactly its visible subtree, so removal stops
			// at the first node at the same or a shallower level.
			while (position + 1 < nodeList.size()
					&& nodeList.get(position + 1).getDeepLevel() > node
							.getDeepLevel()) {
				nodeList.remove(position + 1);
			}
		} else {
			node.setExpand(true);
			addVisibleChildren(nodeList, position + 1, node);
		}
	}

	// 在 position 处插入 node 的子节点，已展开的子节点连同其下级一起插入，返回插入后的下一个位置
	private static int addVisibleChildren(List<Node> nodeList, int position,
			Node node) {
		for (Node child : node.getChildList()) {
			nodeList.add(position++, child);
			// Descendants keep their own expanded flag across a collapse, so they reappear as they
			// were.
			if (child.isExpand() && child.getChildCount() > 0) {
				position = addVisibleChildren(nodeList, position, child);
			}
		}
		return position;
	}
}
