/*
 * Generic tree node with a value, ordered children and a parent link set by addChild; ResolveUtil
 * uses it to copy and rewrite token trees.
 */
package com.welderio.hive.ql.tree.parse;

import java.util.LinkedList;
import java.util.List;

public class TreeNode<T>
{
  private T data;
  private TreeNode<T> parent;
  private List<TreeNode<T>> children;

  public TreeNode(T data)
  {
    this.data = data;
    this.children = new LinkedList();
  }

  public TreeNode<T> addChild(T child)
  {
    TreeNode childNode = new TreeNode(child);
    childNode.parent = this;
    this.children.add(childNode);
    return childNode;
  }

  public List<TreeNode<T>> getChild() {
    return this.children;
  }
  public TreeNode<T> getChild(int index) {
    return this.children.get(index);
  }

  /**
   * Swaps in a new empty list, so lists taken earlier from getChild() stay intact and detached
   * children keep their parent link.
   */
  public void removeAllChild() {
    this.children = new LinkedList();
  }

  public void setData(T data) {
    this.data = data;
  }

  public T getData() {
    return this.data;
  }

  @Override
  public String toString()
  {
    return this.data != null ? this.data.toString() : "[data null]";
  }
}
