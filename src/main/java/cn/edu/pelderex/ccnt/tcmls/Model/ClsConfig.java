/*
 * Builds a class configuration from a dom4j element by reading its name, id and table attributes
 * and its child slot, showSlot and isIndexed elements. Each slot element's name is looked up in
 * the caller-supplied map, and the resulting Slot objects are kept in document order. The setters
 * only replace fields after construction.
 */
package cn.edu.pelderex.ccnt.tcmls.Model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class ClsConfig {
    private String id = "";
    private String name = "";
    private List<Slot> slotList = new ArrayList<Slot>();
    private boolean isIndexed = false;
    private String showSlot = "";
    private String table = "";

    public ClsConfig(Element ele, Map map) {
        // attributeValue returns null for a missing attribute, so the empty-string defaults are
        // replaced by null in that case.
        this.name = ele.attributeValue("name");
        this.id = ele.attributeValue("id");
        this.table = ele.attributeValue("table");
        Element element;
        Iterator it = ele.elementIterator("slot");
        while (it.hasNext()) {
            element = (Element)it.next();
            String slotname = element.attributeValue("name");
            // Map.get returns null for a name that is not in the map, and that null is still added
            // to slotList.
            Slot slot = (Slot)map.get(slotname);
            this.slotList.add(slot);
        }
        it = ele.elementIterator("showSlot");
        while (it.hasNext()) {
            element = (Element)it.next();
            // When there are several showSlot elements, the value from the last one is kept; with
            // none, showSlot keeps its default.
            this.showSlot = element.attributeValue("value");
        }
        it = ele.elementIterator("isIndexed");
        while (it.hasNext()) {
            element = (Element)it.next();
            // parseBoolean gives true only for "true" in any letter case, so a missing attribute
            // gives false; the last isIndexed element wins.
            this.isIndexed = Boolean.parseBoolean(element.attributeValue("isIndexed"));
        }
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isIndexed() {
        return this.isIndexed;
    }

    public void setIndexed(boolean isIndexed) {
        this.isIndexed = isIndexed;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShowSlot() {
        return this.showSlot;
    }

    public void setShowSlot(String showSlot) {
        this.showSlot = showSlot;
    }

    public List getSlotList() {
        return this.slotList;
    }

    public void setSlotList(ArrayList<Slot> slotList) {
        this.slotList = slotList;
    }

    public String getTable() {
        return this.table;
    }

    public void setTable(String table) {
        this.table = table;
    }
}
