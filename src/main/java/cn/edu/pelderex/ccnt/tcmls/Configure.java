/*
 * Builds a single, lazily created registry from an XML file named by the "configure" key of
 * conf/server.properties. Slot elements under the root become Slot objects keyed by name, then cls
 * elements become ClsConfig objects keyed by id, each given the slot map.
 */
package cn.edu.pelderex.ccnt.tcmls;

import cn.edu.pelderex.ccnt.tcmls.Model.ClsConfig;
import cn.edu.pelderex.ccnt.tcmls.Model.Slot;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class Configure {
	private static Configure instance = null;
	private Map<String, ClsConfig> clsesMap = new HashMap<String, ClsConfig>();
	private Map<String, Slot> slotsMap = new HashMap<String, Slot>();
	
	private Configure() throws FileNotFoundException, IOException, DocumentException{
		Properties prop = new Properties();
		prop.load(new FileInputStream("conf/server.properties"));
		String filename = prop.getProperty("configure");
		SAXReader reader = new SAXReader();  
		Document document = reader.read(new FileInputStream("conf/" + filename), "UTF-8");
		// Slots must load first because getClses passes slotsMap to every ClsConfig.
		getSlots(document);
		getClses(document);
		
	}
	
	private void getSlots(Document doc){
		String name = "", table = "", field = "";
		Slot slot = null;
		Element ele;
		Iterator it = doc.getRootElement().elementIterator("slot");
		while(it.hasNext()){
			ele = (Element)it.next();
			name = ele.attributeValue("name");
			table = ele.attributeValue("table");
			field = ele.attributeValue("field");
			slot = new Slot(name,table,field);
			// A later slot with the same name replaces the earlier one.
			slotsMap.put(name, slot);
		}
	}
	
	private void getClses(Document doc){
		Element ele;
		Iterator it = doc.getRootElement().elementIterator("cls");
		while(it.hasNext()){
			ele = (Element) it.next();
			ClsConfig cls = new ClsConfig(ele, this.slotsMap);
			// A duplicate id likewise keeps only the last cls.
			clsesMap.put(cls.getId(), cls);
		}
	}
	
	public static Configure getInstance(){
	    if (instance == null){
	      try {
			instance = new Configure();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	    }
	    return instance;
	}
	
	/**
	 * Returns the held map itself, so changes made by a caller reach every user.
	 */
	public Map getClsesMap(){
		return this.clsesMap;
	}
	
	public Map getSlotsMap(){
		return this.slotsMap;
	}
}
