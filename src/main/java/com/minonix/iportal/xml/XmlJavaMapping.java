/*
 * Describes one node of an XML-to-Java mapping tree: an element or attribute name, the Java type
 * or property it maps to, a parent link that is null for the root, and optional lists of child and
 * attribute nodes. The setters keep an ArrayList as given and copy any other List. The getters
 * hand out the stored lists themselves, so changes made through either side are shared. clone
 * copies the node together with its parent chain and fresh lists.
 */
package com.minonix.iportal.xml;

import java.util.ArrayList;
import java.util.List;

public class XmlJavaMapping implements Cloneable{

	//节点名 或属性名
    private String name;
    //映射到java属性 或类名
    private String javaType;

    // 可空,为空时表示根节点
    private XmlJavaMapping parent;
    // 可空,如果是节点,表示子类中节点,属性
    private ArrayList<XmlJavaMapping> children;
    // 可空,如果是节点,表示节点属性
    private ArrayList<XmlJavaMapping> attributes;
    private String rootName;

    public String getName() {
        return name;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<XmlJavaMapping> getChildren() {
        return children;
    }

    /**
     * Passing null reaches the ArrayList copy constructor and throws NullPointerException;
     * setAttributes behaves the same way.
     */
    public void setChildren(List<XmlJavaMapping> children) {
        if(children instanceof ArrayList){
            this.children = (ArrayList<XmlJavaMapping>) children;
        } else {
            this.children = new ArrayList<XmlJavaMapping>(children);
        }
    }

    public String getJavaType() {
        return javaType;
    }

    public void setJavaType(String javaType) {
        this.javaType = javaType;
    }

    public XmlJavaMapping getParent() {
        return parent;
    }

    public void setParent(XmlJavaMapping parent) {
        this.parent = parent;
    }

    public String getRootName() {
        return rootName;
    }

    public void setRootName(String rootName) {
        this.rootName = rootName;
    }

    public List<XmlJavaMapping> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<XmlJavaMapping> attributes) {
        if(attributes instanceof ArrayList){
            this.attributes = (ArrayList) attributes;
        } else {
            this.attributes = new ArrayList<XmlJavaMapping>(attributes);
        }
    }

    @Override
    public XmlJavaMapping clone() {
        XmlJavaMapping o = null;
        try {
            o = (XmlJavaMapping)super.clone();
            // Cloning the parent recursively clones every ancestor up to the root. Each cloned
            // ancestor's children list still holds the original nodes, so o is not among its
            // parent's children.
            o.parent = parent == null ? null : parent.clone();
            // New lists that hold the same child and attribute objects as the original.
            o.children = children == null ? null : (ArrayList<XmlJavaMapping>) children.clone();
            o.attributes = attributes == null ? null : (ArrayList<XmlJavaMapping>) attributes.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return o;
    }


}
