/*
 * Prints the slot map and then the class map from Configure to standard output, one "key with
 * value: ..." line per entry.
 */
package cn.edu.pelderex.ccnt.tcmls.test;

import cn.edu.pelderex.ccnt.tcmls.Configure;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import junit.framework.TestCase;

public class ConfigTest extends TestCase {
	public static void main( String args[] )
	{
		Configure setting = Configure.getInstance();
		Map map = setting.getSlotsMap();
		MapPrint(map);
		Configure setting2 = Configure.getInstance();
		Map mapc = setting2.getClsesMap();
		MapPrint(mapc);
	}
	public static void MapPrint(Map map)
	{
		Collection keys = map.keySet();
		Iterator it = keys.iterator();
		while (it.hasNext())
		{
			// Keys are cast to String, so a map with any other key type fails with
			// ClassCastException; an empty map prints nothing.
			String key = (String) it.next();
			System.out.println(key+" with value: " +map.get(key));
		}
	}
}
